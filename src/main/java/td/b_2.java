/*
 * Keeps no state; its only constructor accepts Kotlin's DefaultConstructorMarker and ignores it.
 */
package td;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** PhoneNotificationListenerService's companion. */
public final class b_2 {
    public b_2(DefaultConstructorMarker marker) {
    }
}
