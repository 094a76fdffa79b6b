/*
 * A data-free event type; posting it is the whole message.
 */
package midanix.ridemeter.events;

public class StopServiceEvent {}
