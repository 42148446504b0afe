package com.melbeno.forza;

import com.melbeno.forza.database.AbstractTable;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;

/**
 * ForzaTestBase with one more static of the app's process cleared around each test: the tables' shared
 * database handle (AbstractTable), which would otherwise keep pointing at an earlier test's database.
 */
public abstract class AppProcessTestBase extends ForzaTestBase {
    @Before
    @After
    public void forgetTableHandles() throws Exception {
        for (String name : new String[] {"db", "helper", "context"}) {
            Field f = AbstractTable.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
