package com.belberen.mad.probes;

import com.belberen.mad.client.MadFactory;
import com.belberen.mad.client.MadMetrics;
import com.belberen.mad.client.MadName;
import com.belberen.mad.client.MadNameImpl;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.mockito.Mockito;

/**
 * Abstract test class to Mock out the MadFactory singleton.
 * 
 * <br>
 * Call mockMadName() in any of the tests that want to expect the
 * factory.newMadName() method to be called, either
 * 
 * @See
 *      {@link #mockMadName(String mn, String mt, String name, String scope) mockMadName()}
 *      or
 * @See {@link #mockMadName(String mn, String mt, String name) mockMadName()}
 * 
 * <br>
 * 
 * This method will setup the expect methods and return the mockMadName.
 */
public abstract class AbstractMadFactoryTest
{
    
    /**
     * One mock shared by every subclass in the JVM. Stubbings are never reset and accumulate
     * across test classes.
     */
    private static MadFactory _factory = Mockito.mock(MadFactory.class);
    /**
     * Captured at class load, before testSetup swaps in the mock, so testCleanup can restore the
     * real factory.
     */
    private static final MadFactory _prevFactory = MadMetrics.getFactory();
    
    @BeforeClass
    public static void testSetup()
    {
        MadMetrics.setFactory(_factory);
    }
    
    @AfterClass
    public static void testCleanup()
    {
        MadMetrics.setFactory(_prevFactory);
    }
    
    public MadFactory getFactory()
    {
        return _factory;
    }
    
    public static MadName mockMadName(String mn, String mt, String name, String scope)
    {
        MadName mockMadName = new MadNameImpl(mn, mt, name, scope);
        // Stubs only these exact arguments; other calls on the mock return null. Probe uses this
        // four-argument form only when a scope is non-empty.
        Mockito.when(_factory.newMadName(mn, mt, name, scope)).thenReturn(mockMadName);
        return mockMadName;
    }
    
    public static MadName mockMadName(String mn, String mt, String name)
    {
        MadName mockMadName = new MadNameImpl(mn, mt, name);
        // Three-argument form, matching what Probe calls when scope is null or empty.
        Mockito.when(_factory.newMadName(mn, mt, name)).thenReturn(mockMadName);
        return mockMadName;
    }
}
