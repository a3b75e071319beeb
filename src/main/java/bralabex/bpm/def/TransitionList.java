/*
 * Transitions of one Event, which becomes the parent of each transition added.
 */
package bralabex.bpm.def;

public class TransitionList extends DefElementList<Transition> {

    private static final long serialVersionUID = 1L;

    public TransitionList(Event event) {
        super(event);
    }

}
