/*
 * Shows ToolsToolActivity reading its entries from a private temp file when TOOLSFILE is empty.
 * The payload is written encoded with ByteEncoder, and the row count and the clicked entry's
 * extras are checked.
 */
package ch.quanorex.android.iof;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import util.AppUtils;
import util.ByteEncoder;

public class ToolsToolActivityTest extends AppTestBase {

	@Test
	public void aLargePayloadIsReadFromItsTempFile() throws Exception {
		String payload = "<entry><title>A</title><text>a</text></entry><entry><title>B</title><file>b.pdf</file></entry>";
		// Mode 0 makes a private file; the encoded string's bytes are what the activity reads
		// back.
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("iof_tools_tools_4.bin", 0)) {
			out.write(ByteEncoder.encode(payload.getBytes()).getBytes());
		}
		// TOOLSFILE is empty and TOOLSTEMP names the file written above.
		Intent intent = new Intent().putExtra(X + "TOOLSTOOL", "Abzeichen").putExtra(X + "TOOLSFILE", "").putExtra(X + "TOOLSTEMP", "iof_tools_tools_4.bin");
		ToolsToolActivity tool = Robolectric.buildActivity(ToolsToolActivity.class, intent).setup().get();
		assertEquals(2, tool.getListAdapter().getCount());
		// The second entry carries a file instead of text, and its options must keep that tag.
		click(tool.getListView(), 1);
		Intent entry = shadowOf(tool).getNextStartedActivity();
		assertEquals(X + "EntryActivity", entry.getComponent().getClassName());
		assertEquals("B", entry.getStringExtra(X + "ENTRYTITLE"));
		assertEquals("b.pdf", AppUtils.getTagValue(entry.getStringExtra(X + "ENTRYOPTIONS"), "file"));
	}
}
