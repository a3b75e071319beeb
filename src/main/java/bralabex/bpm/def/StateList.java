/*
 * The states of one workflow, with name and category views in ordinal order and lookup of start
 * states. Validation requires at least one state marked as start. Sorting works on a copied array,
 * so the list keeps its insertion order, and getFirstStartState follows that order.
 */
package bralabex.bpm.def;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.springframework.util.Assert;

import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZStringUtils;

public class StateList extends DefElementList<State> {

    public StateList(WorkflowDefinition workflow) {
        super(workflow);
    }

    public State[] getSorted() {
        State[] ss = toArray(new State[this.size()]);
        Arrays.sort(ss);

        return ss;
    }

    public String[] getStateCategories() {
        State[] ss = getSorted();

        // Categories are gathered from states in ordinal order. Null or empty ones are skipped,
        // and the set drops duplicates.
        Set<String> categories = ZCollectionUtils.stringSet();
        for (State state : ss) {
            if (ZStringUtils.notEmpty(state.getCategory())) {
                categories.add(state.getCategory());
            }
        }

        return categories.toArray(new String[categories.size()]);
    }

    public String[] getStateNames() {
        return getStateNames(null);
    }

    public String[] getStateNames(String stateCategory) {
        State[] ss = getSorted();

        // A null or empty category returns every state's name in ordinal order. Otherwise only
        // exact matches count, so "review" does not match "Review".
        if (ZStringUtils.notEmpty(stateCategory)) {
            List<String> stateNames = new ArrayList<String>();
            for (State state : ss) {
                if (stateCategory.equals(state.getCategory())) {
                    stateNames.add(state.getName());
                }
            }

            return stateNames.toArray(new String[stateNames.size()]);
        }
        else {
            String[] names = new String[ss.length];
            for (int i = 0; i < ss.length; i++) {
                names[i] = ss[i].getName();
            }

            return names;
        }
    }

    public ActivityState getFirstStartState() {
        for (State state : this) {
            if (state instanceof ActivityState) {
                if (((ActivityState) state).getIsStart()) {
                    return (ActivityState) state;
                }
            }
        }

        throw new DefinitionException("StartState is not defined yet");
    }

    public ActivityState getStartState(String startStateName) {
        Assert.hasText(startStateName, "[startStateName] is required");

        // A missing name already throws IllegalArgumentException inside getByName; a found state
        // not marked as start fails the same way below.
        ActivityState state = getByName(ActivityState.class, startStateName);
        if (state != null && state.getIsStart()) {
            return state;
        }
        else {
            throw new IllegalArgumentException("no StartState named : " + startStateName);
        }
    }

    @Override
    protected void validate() throws DefinitionException {
        if (isEmpty()) {
            throw new DefinitionException("states of the workflow cannot be empty");
        }

        // Called for its exception: a list without a start state is rejected before names and each
        // state are checked.
        getFirstStartState();
        super.validate();
    }
}
