/*
 * Stand-in for AdventNet's bean lookup (com.adventnet.mfw.bean.BeanUtil), which is not
 * served by any registry: it hands out the one bean its callers look up, "Persistence".
 */
package com.adventnet.mfw.bean;

import com.adventnet.persistence.Persistence;

public class BeanUtil {
    private static final Persistence PERSISTENCE = new Persistence();

    public static Object lookup(String beanName) throws Exception {
        if ("Persistence".equals(beanName)) {
            return PERSISTENCE;
        }
        throw new IllegalArgumentException("No bean named " + beanName);
    }
}
