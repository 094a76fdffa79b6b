/*
 * An empty event type, where the type alone is the signal.
 */
package midanix.ridemeter.events;

public class PostReceiptFailed {
}
