package td;

/** The notification listener's view of a call. */
public enum c_2 {
    UNKNOWN,
    DIAL,
    ONGOING
}
