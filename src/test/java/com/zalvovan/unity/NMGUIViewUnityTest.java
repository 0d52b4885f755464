package com.zalvovan.unity;

import static com.zalvovan.unity.NMGWebViewUnityTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zalvovan.core.UIViewManager;
import com.zalvovan.start.Player;
import com.zalvovan.uiview.WebViewPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** UIView by location: nmplugin.xml gives 1..1000 to WebViewPlugin, which cannot open by location. */
@RunWith(RobolectricTestRunner.class)
public class NMGUIViewUnityTest {

    @Test
    public void showByLocation() throws Exception {
        Player player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        assertSame(WebViewPlugin.getInstance(), UIViewManager.getInstance().getUIView(1000));
        assertNull(UIViewManager.getInstance().getUIView(5000));

        assertEquals(2, answer(player, "NMGUIViewUnity.nmg_uiview_show 1 2").getInt("uiviewState"));
        assertEquals(2, answer(player, "NMGUIViewUnity.nmg_uiview_show 5000 3").getInt("uiviewState"));
    }
}
