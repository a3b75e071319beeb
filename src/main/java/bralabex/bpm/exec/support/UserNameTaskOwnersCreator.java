/*
 * Splits the configured items from getItemsFromExpression into constant user names and "@{...}"
 * script expressions, once, after properties are set. create returns owners as id/name records:
 * constant names come from one query on User, and each expression is evaluated as JavaScript
 * against the execution context, keeping only non-null users. canHandleTask checks a handler
 * against the same two lists, by name for constants and by id for evaluated users.
 */
package bralabex.bpm.exec.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

import bralabex.core.script.ZScriptUtils;
import bralabex.data.jpa.CommonDao;
import bralabex.data.util.SimpleRecord;
import bralabex.sysmgt.domain.User;

public class UserNameTaskOwnersCreator extends ExpressionTaskOwnersCreator
{
    private static final String PLACE_HOLDER_PREFIX = "@{";

    @Autowired
    protected CommonDao readOnlyDao;

    /**
     * Guards init so that later calls keep the first split.
     */
    protected boolean initialized;
    protected String[] constantNames;
    protected String[] expressions;

    @Override
    public void afterPropertiesSet() throws Exception
    {
        super.afterPropertiesSet();
        init();
    }

    // Items written as "@{...}" are script expressions, all others are user names.
    protected void init()
    {
        if (initialized) {
            return;
        }
        String[] items = getItemsFromExpression();
        // With no items both arrays stay null, so create returns an empty list.
        if (items.length == 0) {
            initialized = true;
            return;
        }
        // Counting first lets both arrays be sized exactly before they are filled.
        int expressionSize = 0;
        for (String e : items) {
            // The prefix is tested on the untrimmed item, so an item with leading spaces counts as
            // a constant name.
            if (e.startsWith(PLACE_HOLDER_PREFIX)) {
                expressionSize++;
            }
        }
        if (expressionSize != 0) {
            constantNames = new String[items.length - expressionSize];
            expressions = new String[expressionSize];
            int constantIndex = 0;
            int expressionIndex = 0;
            for (String e : items) {
                if (e.startsWith(PLACE_HOLDER_PREFIX)) {
                    String trimmed = e.trim();
                    // Drops the prefix and the last character, e.g. "@{starter} " trims to
                    // "@{starter}" and becomes "starter".
                    trimmed = trimmed.substring(PLACE_HOLDER_PREFIX.length(), trimmed.length() - 1);
                    expressions[expressionIndex++] = trimmed;
                } else {
                    constantNames[constantIndex++] = e;
                }
            }
        } else {
            // Without expressions the items array itself is used, and expressions stays null.
            constantNames = items;
        }
        initialized = true;
    }

    @Override
    public List<SimpleRecord> create(ExecutionContext<?, ?> context)
    {
        if (constantNames == null && expressions == null) {
            return Collections.emptyList();
        }
        List<SimpleRecord> all = new ArrayList<SimpleRecord>();
        if (constantNames != null) {
            all.addAll(findOwnersByConstantNames(context));
        }
        if (expressions != null) {
            all.addAll(findOwnersByExpressions(context));
        }
        return all;
    }

    protected List<SimpleRecord> findOwnersByConstantNames(ExecutionContext<?, ?> context)
    {
        // ?1 is bound to the whole name list and each row is an [id, personName] pair. Names that
        // match no user add no row, so the result can be shorter than constantNames.
        List<?> queryResult = readOnlyDao.findAll("select id, personName from User where name in ?1",
                                                  new Object[]{Arrays.asList(constantNames)});
        List<SimpleRecord> owners = new ArrayList<SimpleRecord>(constantNames.length);
        for (Object o : queryResult) {
            Object[] pair = (Object[]) o;
            owners.add(new SimpleRecord(pair[0], pair[1]));
        }
        return owners;
    }

    protected List<SimpleRecord> findOwnersByExpressions(ExecutionContext<?, ?> context)
    {
        List<SimpleRecord> owners = new ArrayList<SimpleRecord>(expressions.length);
        for (String exp : expressions) {
            // A null result is skipped, and a non-User result fails the cast.
            User user = (User) ZScriptUtils.evalJavaScript(exp, context);
            if (user != null) {
                owners.add(new SimpleRecord(user.getId(), user.getRecordName()));
            }
        }
        return owners;
    }

    @Override
    public boolean canHandleTask(ExecutionContext<?, ?> context)
    {
        return canHandleTask(context, context.getHandler());
    }

    public boolean canHandleTask(User handler)
    {
        // Passes a null context, so any expressions are evaluated without one.
        return canHandleTask(null, handler);
    }

    protected boolean canHandleTask(ExecutionContext<?, ?> context, User handler)
    {
        // A null handler is accepted only when neither list is set.
        if (handler == null) {
            if (constantNames == null && expressions == null) {
                return true;
            } else {
                return false;
            }
        }
        if (constantNames != null) {
            for (String name : constantNames) {
                if (name.equals(handler.getName())) {
                    return true;
                }
            }
        }
        // Expressions are evaluated again on every call. Any failure, including a failed cast or
        // an id mismatch check on a null id, is rethrown as an IllegalStateException that names
        // the expression.
        if (expressions != null) {
            for (String exp : expressions) {
                try {
                    User user = (User) ZScriptUtils.evalJavaScript(exp, context);
                    if (user == null) {
                        continue;
                    } else if (user.getId().equals(handler.getId())) {
                        return true;
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("can not eval User by expression : " + exp, e);
                }
            }
            return false;
        }
        return false;
    }
}
