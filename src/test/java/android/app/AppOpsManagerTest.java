package android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppOpsManagerTest {

    @Test
    public void opNotedReachesTheListenerWithTheSameValues() throws Exception {
        List<Object> noted = new ArrayList<>();
        // Robolectric 4.18.1 cannot initialise AppOpsManager at sdk 29 (its shadow names an API 30
        // class), and the callback's body does not use the manager: it is built with none.
        AppOpsManager$3 callback = new AppOpsManager$3(null,
                (code, uid, packageName, result) -> noted.addAll(Arrays.asList(code, uid, packageName, result)));
        assertNotNull(Class.forName("android.app.AppOpsManager$3$Linkage", false, callback.getClass().getClassLoader()));

        callback.opNoted(21, 10_001, "com.example.noted", 1);

        assertEquals(Arrays.asList(21, 10_001, "com.example.noted", 1), noted);
    }
}
