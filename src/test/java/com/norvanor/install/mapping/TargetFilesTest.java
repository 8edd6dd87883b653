/*
 * Checks that TargetFiles survives serialize and deserialize. A resource file with dex files comes
 * back with the dex names joined by colons, and all files listed resource first and then the dex
 * files. A single plain path is read as both the resource and the dex file, and it stays the same
 * through another round-trip.
 */
package com.norvanor.install.mapping;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TargetFilesTest {

    @Test
    public void extractedFilesSurviveTheStoredForm() {
        TargetFiles files = new TargetFiles("res.apk", new ArrayList<String>(Arrays.asList("a.dex", "b.dex")));

        TargetFiles read = TargetFiles.deserialize(files.serialize());

        assertEquals("res.apk", read.getResourceFile());
        assertEquals("a.dex:b.dex", read.getDexFiles());
        assertEquals(Arrays.asList("res.apk", "a.dex", "b.dex"), read.getAllFiles());
    }

    @Test
    public void aPlainNameIsReadAsAnIapFile() {
        TargetFiles read = TargetFiles.deserialize("/cache/demo.iap");

        assertEquals("/cache/demo.iap", read.getResourceFile());
        assertEquals("/cache/demo.iap", read.getDexFiles());
        assertEquals(TargetFiles.deserialize(read.serialize()).getAllFiles(), read.getAllFiles());
    }
}
