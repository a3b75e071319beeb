/*
 * Events of one ActivityState, which becomes the parent of each event added.
 */
package bralabex.bpm.def;

public class EventList extends DefElementList<Event> {

    private static final long serialVersionUID = 1L;

    public EventList(ActivityState activityState) {
        super(activityState);
    }

}
