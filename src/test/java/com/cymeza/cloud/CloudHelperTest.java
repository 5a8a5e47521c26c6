/*
 * Checks CloudHelper's key-value store. Writes and DeleteKey take effect only after Save, which
 * also marks backup data as changed. UnityBackupAgent, named in the manifest, backs up the
 * preferences file CLOUD_PREF_KEY. setUp clears the static _editor and initialises again, so each
 * test starts with no pending edits.
 */
package com.cymeza.cloud;

import static com.cymeza.TestSupport.setStatic;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CloudHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        setStatic(CloudHelper.class, "_editor", null);
        CloudHelper.Initialization(app);
    }

    @Test
    public void valuesAreSeenOnlyAfterSaveWhichMarksBackupChanged() {
        CloudHelper.SetString("name", "Ann");
        CloudHelper.SetInt("level", 3);
        CloudHelper.SetFloat("speed", 1.5f);
        assertFalse(CloudHelper.IsExist("name"));
        // An unsaved string reads as empty, not null.
        assertEquals("", CloudHelper.GetString("name"));

        CloudHelper.Save();
        assertEquals("Ann", CloudHelper.GetString("name"));
        assertEquals(3, CloudHelper.GetInt("level"));
        assertEquals(1.5f, CloudHelper.GetFloat("speed"), 0f);
        assertTrue(shadowOf(new BackupManager(app)).isDataChanged());

        CloudHelper.DeleteKey("name");
        // DeleteKey also waits for Save, so the key still exists until then.
        assertTrue(CloudHelper.IsExist("name"));
        CloudHelper.Save();
        assertFalse(CloudHelper.IsExist("name"));

        // DeleteAll takes effect at once, without Save.
        CloudHelper.DeleteAll();
        assertFalse(CloudHelper.IsExist("level"));
    }

    @Test
    public void backupAgentNamedInManifestBacksUpTheCloudFile() {
        assertEquals(UnityBackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);

        UnityBackupAgent agent = Robolectric.setupBackupAgent(UnityBackupAgent.class);
        // The agent's private dispatcher and helper are read by reflection. The helper registered
        // as unity_cloud_prefs must cover exactly the cloud preferences file.
        Object dispatcher = ReflectionHelpers.getField(agent, "mDispatcher");
        Map<String, Object> helpers = ReflectionHelpers.getField(dispatcher, "mHelpers");
        String[] files = ReflectionHelpers.getField(helpers.get("unity_cloud_prefs"), "mPrefGroups");
        assertArrayEquals(new String[] { CloudHelper.CLOUD_PREF_KEY }, files);
    }
}
