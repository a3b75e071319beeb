/*
 * A list of definition elements owned by one parent element, whose membership it keeps in step
 * with each element's parent link. Elements added or set get that owner as parent, while elements
 * removed or cleared lose it. Every mutator first calls the owner's assertModifiable, so a locked
 * tree rejects changes to its lists. Lookup by name is a linear scan that returns the first match.
 */
package bralabex.bpm.def;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.util.Assert;

public abstract class DefElementList<E extends DefElement> extends ArrayList<E> {

    /**
     * The owning element, never null as the constructor enforces, and the parent given to each
     * element placed in this list.
     */
    protected DefElement parent;

    protected DefElementList(DefElement parent) {
        Assert.notNull(parent, "[parent] is required");

        this.parent = parent;
    }

    public <T extends E> T getByName(String name) {
        return getByName(name, true);
    }

    /**
     * The class argument only types the result, and the cast is unchecked, so a mismatched element
     * fails with ClassCastException where the caller assigns it. Like the one-argument form, it
     * throws when nothing matches.
     */
    public <T extends E> T getByName(Class<T> elementClass, String name) {
        return getByName(name);
    }

    public <T extends E> T getByName(Class<T> elementClass, String name, boolean throwOnNotFound) {
        return getByName(name, throwOnNotFound);
    }

    @SuppressWarnings("unchecked")
    public <T extends E> T getByName(String name, boolean throwOnNotFound) {
        // A null or blank name fails with IllegalArgumentException before any scan; an element
        // whose name is null never matches.
        Assert.hasText(name, "[name] is required");

        for (int i = 0; i < size(); i++) {
            E element = get(i);
            if (name.equals(element.getName())) {
                return (T) element;
            }
        }

        // When nothing matches, the IllegalArgumentException message names the owner's class and
        // the owner; without throwOnNotFound the result is null.
        if (throwOnNotFound) {
            throw new IllegalArgumentException(String.format("在[ %s : %s ] 中找不到 [%s]",
                    parent.getClass().getSimpleName(), parent, name));
        }
        else {
            return null;
        }
    }

    @Override
    public String toString() {
        // For example, an ActivityState named "draft" gives "draft.EventList".
        return String.format("%s.%s", parent.toString(), this.getClass().getSimpleName());
    }

    /**
     * An empty list is valid. The first element's isNameRequired decides whether the whole list is
     * checked for duplicate names; every element is validated either way.
     */
    protected void validate() throws DefinitionException {
        if (isEmpty()) {
            return;
        }

        E element0 = get(0);
        if (element0.isNameRequired()) {
            Set<String> names = new HashSet<String>(size());
            for (int i = 0; i < size(); i++) {
                E element = get(i);
                // For names "a", "b", "a", the third element throws before it is validated.
                if (names.contains(element.getName())) {
                    throw new DefinitionException("[%s] 中包含了重名[%s]的元素", parent, element.getName());
                }
                names.add(element.getName());

                element.validate();
            }
        }
        else {
            for (E element : this) {
                element.validate();
            }
        }
    }

    @Override
    public E set(int index, E element) {
        parent.assertModifiable();

        E e = super.set(index, element);
        // The replaced element loses its parent only if it is a different object, so setting an
        // element over itself keeps it attached.
        if (e != null && e != element) {
            e.setParent(null);
        }
        if (element != null) {
            element.setParent(parent);
        }
        return e;
    }

    @Override
    public boolean add(E e) {
        parent.assertModifiable();

        boolean ret = super.add(e);
        e.setParent(parent);
        return ret;
    }

    @Override
    public void add(int index, E element) {
        parent.assertModifiable();

        super.add(index, element);
        element.setParent(parent);
    }

    @Override
    public E remove(int index) {
        parent.assertModifiable();

        E e = super.remove(index);
        e.setParent(null);
        return e;
    }

    @Override
    public boolean remove(Object o) {
        parent.assertModifiable();

        boolean ret = super.remove(o);
        // The parent is cleared only when an element was actually removed.
        if (ret) {
            ((DefElement) o).setParent(null);
        }
        return ret;
    }

    @Override
    public void clear() {
        parent.assertModifiable();

        // Parents are detached before the backing storage is emptied, since the elements can no
        // longer be reached afterwards.
        for (E e : this) {
            e.setParent(null);
        }
        super.clear();
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        parent.assertModifiable();

        boolean ret = super.addAll(c);
        // ArrayList.addAll returns true only for a non-empty collection, so parents are set only
        // when something was added.
        if (ret) {
            for (E e : c) {
                e.setParent(parent);
            }
        }

        return ret;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        parent.assertModifiable();

        boolean ret = super.addAll(index, c);
        if (ret) {
            for (E e : c) {
                e.setParent(parent);
            }
        }

        return ret;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        parent.assertModifiable();

        // Only the parents of elements that were in this list are cleared.
        Collection<Object> removed = new ArrayList<Object>(c);
        removed.retainAll(this);
        boolean ret = super.removeAll(c);
        if (ret) {

            for (Object object : removed) {
                if (object instanceof DefElement) {
                    ((DefElement) object).setParent(null);
                }
            }

        }

        return ret;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }
}
