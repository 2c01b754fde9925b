/*
 * Checks AudioCacheMap only through what it does: dropping the least recently used entry and its
 * file once over capacity, keeping the order of use across write and read, which entries win in a
 * merge, which setters report to the status listener, and how file paths follow from keys. Each
 * test builds its own map, and both listener kinds append a short text to events.
 */
package com.mivorio.dev614087.app1005583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.mivorio.dev614087.app1005583.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of the cache map that the cache service rests on. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final List<String> events = new ArrayList<>();

    @Test
    public void addingBeyondCapacityDropsTheLeastRecentlyUsedEntryAndItsFile() throws Exception {
        // Capacity 2, so a third entry pushes one out; each removal is recorded as "key success".
        final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> events.add(key + " " + success));
        final File a = file("a.wav");
        final File b = file("b.wav");
        map.setPath("a", a.getPath());
        map.setPath("b", b.getPath());
        // Reading a's status counts as a use, which makes b the least recently used when c arrives
        // as the third entry.
        map.getStatus("a");
        map.setStatus("c", CacheState.QUEUED);
        assertFalse(map.hasItem("b"));
        assertFalse(b.exists());
        assertTrue(a.exists());
        // Only b was dropped, and its file was deleted with success reported as true.
        assertEquals(Arrays.asList("b true"), events);
        // The saved map restores the order of use: "c" was used after "a", so "a" goes next.
        final ByteArrayOutputStream saved = new ByteArrayOutputStream();
        map.write(saved);
        // The loaded map holds a and c, with a used less recently, under the same capacity of 2.
        final AudioCacheMap loaded = AudioCacheMap.read(new ByteArrayInputStream(saved.toByteArray()), 2);
        // read takes no listener, so it is set on the field after loading.
        loaded.removeListener = (key, path, success) -> events.add(key + " " + success);
        loaded.setStatus("d", CacheState.QUEUED);
        loaded.setStatus("e", CacheState.QUEUED);
        // d pushes out a and deletes its file; e then pushes out c, which never had a path.
        assertFalse(a.exists());
        // An entry without a file goes without a report.
        assertEquals(Arrays.asList("b true", "a true"), events);
        assertTrue(loaded.hasItem("d") && loaded.hasItem("e"));
    }

    @Test
    public void mergeTakesTheOtherMapsEntriesOverItsOwn() {
        final AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFlag("a", true);
        map.setPath("a", "/old.wav");
        map.setStatus("a", CacheState.DOWNLOADED);
        map.setStatus("b", CacheState.ERROR);
        final AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("a", "/new.wav");
        other.setStatus("a", CacheState.QUEUED);
        other.setFlag("c", true);
        map.mergeFrom(other);
        final CacheItem a = map.getItem("a");
        // The other map's entry for a replaces this one whole, so the flag set here is lost; b,
        // absent from the other map, stays.
        assertFalse(a.pinned);
        assertEquals("/new.wav", a.filePath);
        assertEquals(CacheState.QUEUED, a.state);
        assertEquals(CacheState.ERROR, map.getStatus("b"));
        assertTrue(map.isCached("c"));
    }

    @Test
    public void statusChangesFireTheListenerAndCreateTheEntry() {
        final AudioCacheMap map = new AudioCacheMap(10, null);
        // Per the assertion below, only setStatus and setProgressStatus reach this listener;
        // setFlag, setPath and setProgress stay silent.
        map.statusListener = (key, status) -> events.add(key + " " + status);
        map.setStatus("a", CacheState.QUEUED);
        assertTrue(map.hasItem("a"));
        map.setFlag("a", true);
        map.setPath("a", "/a.wav");
        map.setProgress("a", 5);
        // b did not exist yet; setProgressStatus creates it and still reports.
        map.setProgressStatus("b", 0, CacheState.DOWNLOADED);
        assertEquals(Arrays.asList("a QUEUED", "b DOWNLOADED"), events);
    }

    @Test
    public void pathsOfKeysAndOfFiles() {
        final AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("http://h/a.wav", "/files/a.wav");
        assertEquals("/files/a.wav", map.getFilePath("http://h/a.wav"));
        assertEquals("a.wav", map.getFileName("http://h/a.wav"));
        // The screens check an entry's file by passing its path back in.
        assertEquals("/files/a.wav", map.getFilePath("/files/a.wav"));
        // An unknown key gives an empty string, not null.
        assertEquals("", map.getFilePath("http://h/unknown.wav"));
        // Tracks of the same name from two places get two files.
        assertNotEquals(map.getPendingPath("http://h/a.wav"), map.getPendingPath("http://g/a.wav"));
        assertTrue(map.getPendingPath("http://h/a.wav").endsWith("a.wav"));
    }

    /**
     * The assertion fails if the file was already there.
     */
    private static File file(final String name) throws Exception {
        final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        assertTrue(file.createNewFile());
        return file;
    }
}
