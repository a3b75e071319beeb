/*
 * Adds nothing to State; like any state it needs a name.
 */
package bralabex.bpm.def;

public class EndState extends State {
}
