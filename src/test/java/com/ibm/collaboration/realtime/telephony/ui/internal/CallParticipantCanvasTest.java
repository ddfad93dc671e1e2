/*
 * Checks how the participant picture in a call window is painted. It covers the directory picture,
 * the default silhouette when there is none, a faded look once the participant has left, and a
 * border while they talk. Pictures are one-colour PNG files set on the person's directory info,
 * and each check paints the canvas into an offscreen image and reads one pixel back. One test
 * subclasses the canvas to record every image it creates, checking the thread they are made on and
 * when they are disposed.
 */
package com.ibm.collaboration.realtime.telephony.ui.internal;

import static org.junit.Assert.*;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.PersonImpl;
import com.ibm.collaboration.realtime.telephony.internal.CallManagerImpl;
import com.ibm.collaboration.realtime.telephony.internal.RemoteParties;
import com.ibm.collaboration.realtime.telephony.ui.CallTestSupport;
import com.ibm.collaboration.realtime.telephony.ui.CallWindow;
import com.ibm.collaboration.realtime.telephony.ui.HostTestSupport;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;
import com.ibm.collaboration.realtime.ui.util.ColorCache;

public class CallParticipantCanvasTest {
	private static final RGB RED = new RGB(255, 0, 0), BLUE = new RGB(0, 0, 255);

	@BeforeClass
	public static void setUp() throws Exception {
		CallTestSupport.login();
		TelephonyUIPlugin.getDefault().getPreferenceStore().setValue("closeWindow2", false);
	}

	/** Directory info with a picture file of one colour, or none. */
	private static DirectoryInfo info(RGB rgb) throws Exception {
		// With a null colour the info has no ImagePath, which is how a person without a picture is
		// set up.
		DirectoryInfo info = new DirectoryInfo();
		if (rgb != null) {
			File f = File.createTempFile("picture", ".png");
			f.deleteOnExit();
			ImageLoader loader = new ImageLoader();
			// A one-bit image whose two palette entries are the same colour, so every pixel is
			// that colour whatever its index.
			loader.data = new ImageData[] { new ImageData(50, 50, 1, new PaletteData(new RGB[] { rgb, rgb })) };
			loader.save(f.getPath(), SWT.IMAGE_PNG);
			info.put("ImagePath", f.getPath());
		}
		return info;
	}

	/** Sets the person's directory picture: a file of one colour, or none. */
	private static void picture(PersonImpl person, RGB rgb) throws Exception {
		person.setDirectoryInfo(info(rgb));
		// The flush comes before the next pixel is read, so the canvas has had the change.
		HostTestSupport.flush();
	}

	/** The colour painted at (at, at) of the canvas. */
	private static RGB pixel(Control canvas, int at) {
		// The canvas is painted into a 106 by 106 image by sending it a Paint event with that GC;
		// pixel 53 is the middle, and pixel 1 lies near the edge where the border is drawn.
		Image image = new Image(Display.getCurrent(), 106, 106);
		GC gc = new GC(image);
		Event e = new Event();
		e.gc = gc;
		e.width = e.height = 106;
		canvas.notifyListeners(SWT.Paint, e);
		gc.dispose();
		ImageData data = image.getImageData();
		// The image data is copied out before the image is disposed, and the colour is looked up
		// through its palette.
		image.dispose();
		return data.palette.getRGB(data.getPixel(at, at));
	}

	/** The answered window's picture of the participant with this name. */
	private static Control canvas(CallWindow cw, String name) {
		// Participants are found by tooltip, which holds the display name; the result is null if
		// none matches.
		for (Control c : cw.getParticipantViewer().getChildren()) {
			if (name.equals(c.getToolTipText())) {
				return c;
			}
		}
		return null;
	}

	@Test
	public void showsThePictureOrTheSilhouetteAndFollowsChanges() throws Exception {
		PersonImpl bob = PeopleUtil.getPerson("bob", CallTestSupport.COMMUNITY);
		picture(bob, RED);
		String id = RemoteParties.ringUser("bob", CallTestSupport.COMMUNITY, false, false, null);
		CallWindow cw = CallTestSupport.window(id);
		CallTestSupport.press(cw, "Answer");
		Control canvas = canvas(cw, "Bob");
		// The picture follows each directory change: red, then blue, then the silhouette once the
		// picture is removed.
		assertEquals(RED, pixel(canvas, 53));
		picture(bob, BLUE);
		assertEquals(BLUE, pixel(canvas, 53));
		picture(bob, null);
		ImageData silhouette = TelephonyUIPlugin.getDefault().getImage("images/Silhouette_OneHead_104x104.JPG").getImageData();
		// The middle pixel of the 104-pixel silhouette, at (52, 52), is expected at (53, 53) of
		// the canvas.
		assertEquals(silhouette.palette.getRGB(silhouette.getPixel(52, 52)), pixel(canvas, 53));
		picture(bob, BLUE);
		RemoteParties.hangUp(id, "bob");
		HostTestSupport.flush();
		// After bob hangs up, the blue picture must look faded, with red above 100 while blue
		// stays at 255.
		RGB dimmed = pixel(canvas, 53);
		assertTrue("inactive picture is faded: " + dimmed, dimmed.red > 100 && dimmed.blue == 255);
	}

	@Test
	public void picturesAreMadeOnTheUiThreadAndDisposedWhenReplacedOrWhenTheWindowCloses() throws Exception {
		PersonImpl bob = PeopleUtil.getPerson("bob", CallTestSupport.COMMUNITY);
		String id = RemoteParties.ringUser("bob", CallTestSupport.COMMUNITY, false, false, null);
		CallTestSupport.press(CallTestSupport.window(id), "Answer");
		Shell shell = new Shell();
		List<Image> made = new CopyOnWriteArrayList<Image>();
		List<Boolean> onUiThread = new CopyOnWriteArrayList<Boolean>();
		// Records, for each image it creates, whether the call ran on the UI thread, and the image
		// itself.
		Control canvas = new CallParticipantCanvas(shell, SWT.NONE, CallManagerImpl.getInstance().getCall(id).getParticipant("bob")) {
			@Override
			public Image createImage(DirectoryInfo directoryInfo) {
				onUiThread.add(Display.getCurrent() != null);
				Image image = super.createImage(directoryInfo);
				made.add(image);
				return image;
			}
		};
		canvas.pack();
		picture(bob, RED);
		assertEquals(RED, pixel(canvas, 53));
		DirectoryInfo blue = info(BLUE);
		// The directory info is set from another thread, and the canvas must still make the image
		// on the UI thread.
		Thread directoryLookup = new Thread(() -> bob.setDirectoryInfo(blue));
		directoryLookup.start();
		directoryLookup.join();
		HostTestSupport.flush();
		assertFalse("made off the UI thread", onUiThread.contains(false));
		assertEquals(BLUE, pixel(canvas, 53));
		// The red image was replaced by the blue one and must be disposed, and the last one is
		// disposed with the shell.
		assertTrue("replaced picture disposed", made.get(0).isDisposed());
		shell.close();
		assertTrue("picture disposed with the window", made.get(made.size() - 1).isDisposed());
		picture(bob, RED);
		// Once the shell is closed a further change makes no image, so only the red and blue ones
		// exist.
		assertEquals("no longer follows the person", 2, made.size());
		RemoteParties.hangUp(id, "bob");
		CallTestSupport.closeAll();
	}

	@Test
	public void aTalkingParticipantHasTheSpeakingBorder() {
		String id = RemoteParties.ringUser("ann", CallTestSupport.COMMUNITY, false, false, null);
		CallWindow cw = CallTestSupport.window(id);
		CallTestSupport.press(cw, "Answer");
		// The border colour comes from the colour cache, and pixel (1, 1) lies on the border while
		// ann talks.
		RGB speaking = ColorCache.getCachedColor("PARTICIPANT_ACTIVE_SPEAKING_IMAGE_BORDER").getRGB();
		RemoteParties.talk(id, "ann", true);
		assertEquals(speaking, pixel(canvas(cw, "Ann"), 1));
		RemoteParties.talk(id, "ann", false);
		assertNotEquals(speaking, pixel(canvas(cw, "Ann"), 1));
		RemoteParties.hangUp(id, "ann");
	}
}
