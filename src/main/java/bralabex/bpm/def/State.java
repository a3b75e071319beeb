/*
 * Base for workflow states, ordered by ordinal when sorted and optionally grouped by a category
 * string.
 */
package bralabex.bpm.def;

public abstract class State extends DefElement implements Comparable<State> {

    private int ordinal;
    private String category;

    public State() {
        super();
    }

    @Override
    public int compareTo(State x) {
        // Ties compare as 0, and the stable object sort in Arrays.sort keeps their list order:
        // ordinals 2, 1a, 1b sort to 1a, 1b, 2.
        return Integer.compare(this.getOrdinal(), x.getOrdinal());
    }

    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        assertModifiable();
        this.category = category;
    }

}
