/*
 * Checks how the service and SourceMgr turn page names into activity starts. Requests made through
 * the bound service are matched by the page extra of the started intent. The page list is loaded
 * from a temporary XML file and read back from SourceMgr's private fields through reflection.
 */
package com.eltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.eltenix.ndk.JacNdk;
import com.eltenix.source.Page;
import com.eltenix.source.SourceMgr;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class ServicePageTest extends ServiceTestBase {
    @Test
    public void registeredPageStartsOnRequest() throws Exception {
        service.registerPage("tv", "com.eltenix.tv", "com.eltenix.tv.TvActivity", true, false);
        service.requestPage("tv");
        assertEquals("com.eltenix.tv.TvActivity", waitForActivity(page("tv")).getComponent().getClassName());
    }

    @Test
    public void requestDuringReversingIsHeldAndTheLastRequestReplays() throws Exception {
        List<String> states = listenStates();
        JacNdk.mcuSend(2, 1);
        waitForActivity(page("backcar"));
        waitFor(() -> states.contains("backcar=true"));
        service.requestPage("radio");
        JacNdk.mcuSend(11, 1);
        waitFor(() -> states.contains("brake=true"));
        // Even after the later brake event has come through, the radio request has started
        // nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Reversing ends with its own request for the backcar page: the held one is replaced.
        JacNdk.mcuSend(2, 0);
        waitForActivity(page("backcar"));
        waitFor(() -> states.contains("backcar=false"));
        // No other started intent is left over, so the held radio request was never started.
        assertTrue(activities.isEmpty());
    }

    @Test
    public void pagePositionsComeFromTheXml() throws Exception {
        File xml = File.createTempFile("pages", ".xml");
        Files.writeString(xml.toPath(), "<pages>"
                + "<item name='a' package='pa' activity='pa.A' isSrc='2'/>"
                + "<item name='b' package='pb' activity='pb.B' isSrc='1' isMedia='1'/>"
                + "<item name='c' package='pc' activity='pc.C' isSrc='3'/>"
                + "<item name='d' package='pd' activity='pd.D' isSrc='0'/>"
                + "<item name='e' package='pe' activity='pe.E' isSrc='x'/></pages>");
        SourceMgr pages = new SourceMgr(app, null);
        Field sources = SourceMgr.class.getDeclaredField("mListSource");
        sources.setAccessible(true);
        ((LinkedList<?>) sources.get(pages)).clear();
        pages.getPages(xml.getPath());
        // Items enter the source list in isSrc order 1, 2, 3, giving b, a, c; d, with isSrc 0, is
        // left out of the list.
        assertEquals("b,a,c", ((LinkedList<?>) sources.get(pages)).stream()
                .map(p -> ((Page) p).getPageName()).collect(Collectors.joining(",")));
        // Yet d is still in the page map, while e, whose isSrc is not a number, is in neither the
        // map nor the list.
        assertNotNull(pages.getPages(xml.getPath()).get("d"));
        assertNull(pages.getPages(xml.getPath()).get("e"));
    }

    @Test
    public void topPackageIsTakenWithoutAGpsPage() throws Exception {
        SourceMgr pages = new SourceMgr(app, null);
        Field map = SourceMgr.class.getDeclaredField("mMapPages");
        map.setAccessible(true);
        map.set(pages, pages.getPages("missing.xml"));
        // No assertion: the test passes if this call does not throw with the map loaded from a
        // file the test never creates.
        pages.notifyTopPackage("com.eltenix.video");
    }
}
