package com.cyvorix.nuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class TrackStoreTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pathsEscapingTheRootAreRefused() throws Exception {
        File root = tmp.newFolder("tracks");
        tmp.newFile("secret.kml");
        assertNull(TrackStore.underRootAny(root, "../secret.kml"));
        assertNull(TrackStore.underRootAny(root, "files/../../secret.kml"));
        assertNull(TrackStore.underRootAny(root, ""));
        assertEquals(new File(root, "files/a.jpg").getCanonicalFile(),
                TrackStore.underRootAny(root, "files/a.jpg"));
        // The track routes serve track files only.
        assertNull(TrackStore.underRoot(root, "files/a.jpg"));
        assertNull(TrackStore.underRoot(root, "../secret.kml"));
        assertEquals(new File(root, "trip/a.kmz").getCanonicalFile(),
                TrackStore.underRoot(root, "trip/a.kmz"));
        assertEquals("trip/a.kmz", TrackStore.relative(root, new File(root, "trip/a.kmz")));
    }

    @Test
    public void namesAreCleanedAndNeverOverwrite() throws Exception {
        assertEquals("a-b-c", TrackStore.clean("a/b:c"));
        assertEquals("hidden", TrackStore.clean("..hidden"));
        assertEquals("", TrackStore.clean(" . "));
        File dir = tmp.newFolder("d");
        assertEquals(new File(dir, "t.kml"), TrackStore.freeName(dir, "t.kml"));
        new File(dir, "t.kml").createNewFile();
        new File(dir, "t-2.kml").createNewFile();
        assertEquals(new File(dir, "t-3.kml"), TrackStore.freeName(dir, "t.kml"));
    }
}
