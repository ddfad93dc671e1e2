package com.ibm.collaboration.realtime.telephony.ui.internal;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.people.internal.ui.HoverBusinessCard;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.collaboration.realtime.telephony.ui.CallHandler;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyUIPlugin;
import com.ibm.collaboration.realtime.telephony.ui.utils.FontColorConstants;
import com.ibm.collaboration.realtime.telephony.ui.utils.FontColorUtils;
import com.ibm.collaboration.realtime.ui.util.ColorCache;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;

/**
 * Canvas for displaying a call participant's image.
 */
public class CallParticipantCanvas
	extends Canvas
	implements FontColorConstants, PropertyChangeListener {

	/** The participant who's image is being displayed. */
	private ParticipantInternal _participant;

	/** The image for the person. */
	private Image _image;

	/** A transparent image for the person. */
	private Image _transparentImage;

	/** This canvas's menu. */
	private Menu _menu;
	
	/** The business card for this canvas */
	private HoverBusinessCard _card;

	/** This canvas's width. */
	public static final int WIDTH = 106;

	/** This canvas's height. */
	public static final int HEIGHT = 106;

	// Path of the default silhouette image
	private static final String IMAGE_BLANK = "images/Silhouette_OneHead_104x104.JPG"; //$NON-NLS-1$

	/** Default silhouette image. */
	private static final Image blankImage;

	/** A transparent image for the default silhouette image. */
	private static final Image transparentBlankImage;

	static {
		// Runs once per class load, so the silhouette and its transparent copy are shared by every
		// canvas and must never be disposed by an instance.
		FontColorUtils.populateAllCaches();
		blankImage = TelephonyUIPlugin.getDefault().getImage(IMAGE_BLANK);
		// The shared transparent copy is made here so that getImage can hand it out with the
		// silhouette rather than build a new copy per canvas.
		transparentBlankImage = getTransparentImage(blankImage);
	}

	/**
	 * @param parent
	 *            The parent of this canvas.
	 * @param style
	 *            The style bits.
	 * @param participant
	 *            The particpant (source) for this image view.
	 */
	public CallParticipantCanvas(Composite parent, int style, ParticipantInternal participant) {
		// Double buffering and no background avoid flicker, since doPaintControl fills the whole
		// client area itself; no-redraw-resize keeps the painted picture on resize.
		super(parent, style | SWT.DOUBLE_BUFFERED | SWT.NO_REDRAW_RESIZE | SWT.NO_BACKGROUND);
		setParticipant(participant);
		setForeground(ColorCache.getCachedColor("IMAGEBORDERFOREGROUNDWHITE")); //$NON-NLS-1$
		setBackground(ColorCache.getCachedColor("PARTICIPANT_VIEW_BACKGROUND")); //$NON-NLS-1$
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent event) {
				doPaintControl(event);
			}
		});

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent event) {
				doMouseDown(event);
			}
		});

		addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseHover(MouseEvent event) {
				doMouseHover(event);
			}
		});

		// A canvas disposed with its parent gets no dispose() call, only this event.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				reset();
			}
		});
	}

	/**
	 * Sets this canvas's menu.
	 * 
	 * @param menu
	 *            The menu to show on mouse down.
	 */
	@Override
	public void setMenu(Menu menu) {
		this._menu = menu;
	}

	/**
	 * Sets the participant for this canvas.
	 * 
	 * @param participant
	 *            The new participant.
	 */
	public void setParticipant(ParticipantInternal participant) {
		if (participant == null) {
			return;
		}

		// Clears the old images and card and detaches from the previous participant before the new
		// one is wired in, so events from the old participant stop arriving.
		reset();
		_participant = participant;
		// Listening on both the participant and its person is needed because status changes come
		// from the participant while directoryInfo changes come from the person.
		_participant.addPropertyChangeListener(this);
		_participant.getPerson().addPropertyChangeListener(this);
	}

	/**
	 * Property change handler for the associated participant.
	 * 
	 * @param event
	 *            The property change event.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		final String key = event.getPropertyName();
		if (requiresRedraw(key)) {
			if (!isDisposed()) {
				// Property events may arrive on a non-UI thread, so the images are rebuilt and the
				// redraw is done on the display thread; disposal is checked again inside because
				// the canvas can be disposed before the runnable runs.
				getDisplay().asyncExec(new Runnable() {
					public void run() {
						if (!isDisposed()) {
							if ("directoryInfo".equals(key) || "PARTICIPANT_IMAGE".equals(key)) { //$NON-NLS-1$ //$NON-NLS-2$
								// The old images are disposed, so getImage builds fresh ones from the
								// new image source.
								disposeImages();
								getImage();
							}
							redraw();
							update();
						}
					}
				});
			}
		}
	}

	/**
	 * Disposes of system resources associated with this canvas.
	 */
	@Override
	public void dispose() {
		reset();
		super.dispose();
	}

	/**
	 * Computes and returns this canvas's size.
	 * 
	 * @param wHint
	 *            The width hint.
	 * @param hHint
	 *            the height hint.
	 * @param changed
	 *            true if size changed.
	 * @return The computed size.
	 */
	public Point computeSize(int wHint, int hHint, boolean changed) {
		if (_participant == null) {
			// With no participant the hints pass through unchanged, so SWT.DEFAULT (-1) can come
			// back as a size.
			return new Point(wHint, hHint);
		}
		return new Point(WIDTH, HEIGHT);
	}

	/**
	 * Empties this canvas.
	 */
	private void reset() {
		disposeImages();

		if (_card != null && !_card.isDisposed()) {
			_card.dispose();
			_card = null;
		}	
		
		// Listeners are removed, but _participant is kept, so calling reset twice removes them
		// twice.
		if (_participant != null) {
			_participant.removePropertyChangeListener(this);
			_participant.getPerson().removePropertyChangeListener(this);
		}
	}

	/**
	 * Disposes this canvas's images, except the shared silhouette pair, and forgets them.
	 */
	private void disposeImages() {
		if (_image != null && !_image.isDisposed()) {
			// Don't dispose of a static image
			if (blankImage != _image) {
				_image.dispose();
			}
			_image = null;
		}

		if (_transparentImage != null && !_transparentImage.isDisposed()) {
			// Don't dispose of a static transparent image
			if (transparentBlankImage != _transparentImage) {
				_transparentImage.dispose();
			}
			_transparentImage = null;
		}
	}

	/**
	 * Returns true if the specified property change requires a redraw.
	 * 
	 * @param key
	 *            The changed property name.
	 * @return true if a redraw is required.
	 */
	private boolean requiresRedraw(String key) {
		if ("PARTICIPANT_STATUS".equals(key) || //$NON-NLS-1$
			"PARTICIPANT_IS_TALKING".equals(key) || //$NON-NLS-1$
			"PARTICIPANT_IS_AUDIO_MUTED".equals(key) || //$NON-NLS-1$
			"PARTICIPANT_IS_AUDIO_MUTED_BY_MODERATOR".equals(key) || //$NON-NLS-1$
			"PARTICIPANT_IS_PAUSED".equals(key) || //$NON-NLS-1$
			"directoryInfo".equals(key) || //$NON-NLS-1$
			"PARTICIPANT_IMAGE".equals(key)) { //$NON-NLS-1$
			return true;
		}
		return false;
	}

	/**
	 * On paint from canvas.
	 * 
	 * @param event
	 *            The paint event.
	 */
	private void doPaintControl(PaintEvent event) {
		if (_participant == null) {
			return;
		}

		GC gc = event.gc;

		Rectangle bounds = getClientArea();

		gc.setBackground(getBackground());
		gc.fillRectangle(bounds);

		Image image = getImage();

		// the requested size for the image
		int dw = bounds.width - 2;
		int dh = bounds.height - 2;

		// The x, y, widht and height of the image
		Rectangle imageBounds = image.getBounds();
		int x = 1;
		int y = 1;
		int width = imageBounds.width;
		int height = imageBounds.height;

		// If the image bounds is not the desired shape then re-adjust
		if (width != dw || height != dh) {
			boolean isWide = width > height;

			// Calculate the ratio of the shorter side to the longer side.
			double ratio = isWide ? height / (double) width : width / (double) height;

			// The width is the wider one so size it to the desired width
			// and calculate the height. Otherwise the height is the wider
			// one and size it to the desired height.
			width = isWide ? dw : (int) (ratio * dw);
			height = isWide ? (int) (ratio * dh) : dh;

			// If the height is the wider then center the image horizontally
			x = isWide ? x : x + ((dw - width) / 2);

			// If the width is the wider then center the image vertically
			y = isWide ? y + ((dh - height) / 2) : y;
		}

		// No active call, then the person is inactive
		Call call = CallHandler.getCall(_participant.getCallId());
		// Inactive unless the call exists, is active, and the participant is connected, not
		// declined and not paused.
		boolean isInactive = call == null || !call.isActive();
		isInactive = isInactive || !_participant.isConnected() || _participant.isDeclined() || _participant.isPaused();

		// Overlay this image with a filled rectangle
		if (isInactive) {
			// The fill shows through the alpha-blended transparent image drawn next, which dims
			// the picture.
			gc.setBackground(ColorCache.getCachedColor("PARTICIPANT_CANVAS_BACKGROUND")); //$NON-NLS-1$
			gc.fillRectangle(x, y, width, height);
			image = getTransparentImage();
		}

		// Draw the image
		gc.drawImage(image, 0, 0, imageBounds.width, imageBounds.height, x, y, width, height);

		// Decorate the image as necessary in the case the person is inactive,
		// speaking or active
		if (_participant.isTalking()) {
			gc.setForeground(ColorCache.getCachedColor("PARTICIPANT_ACTIVE_SPEAKING_IMAGE_BORDER")); //$NON-NLS-1$
			// The inner border is drawn only for a talking participant, giving a two-pixel frame
			// together with the outer rectangle.
			gc.drawRectangle(1, 1, bounds.width - 3, bounds.height - 3);
		}
		else if (isInactive) {
			gc.setForeground(ColorCache.getCachedColor("PARTICIPANT_INACTIVE_IMAGE_BORDER")); //$NON-NLS-1$
		}
		else {
			gc.setForeground(ColorCache.getCachedColor("PARTICIPANT_ACTIVE_IMAGE_BORDER")); //$NON-NLS-1$
		}
		gc.drawRectangle(0, 0, bounds.width - 1, bounds.height - 1);
	}

	/**
	 * On mouse down from canvas.
	 * 
	 * @param event
	 *            The mouse event.
	 */
	private void doMouseDown(MouseEvent event) {
		if (_menu != null && !_menu.isDisposed()) {
			Point p = toDisplay(new Point (event.x, event.y));
			_menu.setLocation(p.x, p.y);
			_menu.setVisible(true);
		}
	}
	
	/**
	 * Called on mouse hover over this canvas.
	 * 
	 * @param event
	 */
	private void doMouseHover(MouseEvent event) {
		
		HoverBusinessCard businessCard = getBusinessCard();
		if (businessCard != null && !businessCard.isDisposed()) {
			Point point = toDisplay(new Point(event.x, event.y));
			businessCard.show(point);
		}
	}
	
	/**
	 * Creates and returns a business card for the current person
	 */
	private HoverBusinessCard getBusinessCard() {
		if (_card == null) {
			// Created lazily on the first hover and kept until reset, which disposes it.
			_card = new HoverBusinessCard(getShell(), _participant.getPerson(), null);
		}		
		return _card;
	}

	/**
	 * Returns a transparent version of the associated participant image.
	 * 
	 * @return The transparent image.
	 */
	private Image getTransparentImage() {
		if (_transparentImage == null) {
			// When getImage falls back to the silhouette, it also sets _transparentImage to the
			// shared copy, so this call returns that copy rather than building a new one.
			_transparentImage = getTransparentImage(getImage());
		}
		return _transparentImage;
	}

	/**
	 * Returns a transparent version of the specified image.
	 * 
	 * @param image
	 *            The image to make transparent.
	 * @return The transparent image.
	 */
	private static Image getTransparentImage(Image image) {
		ImageData imageData = image.getImageData();
		// A fixed global alpha of 92 out of 255 gives roughly 36% opacity. It overrides any
		// per-pixel alpha in the source.
		imageData.alpha = 92;
		// Display.getCurrent only works on the UI thread, so this must be called from there,
		// including during static initialization.
		return new Image(Display.getCurrent(), imageData);
	}

	/**
	 * Returns the image to display for the associated participant.
	 * 
	 * @return The image.
	 */
	private Image getImage() {

		//
		// If image is created and not disposed, then return it
		//
		if (_image != null && !_image.isDisposed()) {
			return _image;
		}

		//
		// If participant is not null
		//
		if (_participant != null) {

			//
			// If participant has an image, then use it
			//
			if (_participant.getImage() != null) {
				_image = _participant.getImage().createImage(false);
			}

			//
			// Else, create an image from the person's directory info
			//
			else {
				_image = createImage(_participant.getPerson().getDirectoryInfo());
			}
		}

		//
		// If the image is not available then use the default image
		//
		if (_image == null || _image.isDisposed()) {
			// The shared silhouette and its transparent copy are used as a pair, so reset knows
			// not to dispose either of them.
			_image = blankImage;
			_transparentImage = transparentBlankImage;
		}

		//
		// Return the image
		//
		return _image;
	}

	/**
	 * Creates an image from the image path in the specified directory info.
	 * 
	 * @param directoryInfo
	 *          The directory info of the person.
	 * @return The created image, or null if none could be created.
	 */
	public Image createImage(DirectoryInfo directoryInfo) {
		Image image = null;
		if (directoryInfo != null) {
			try {
				String path = (String) directoryInfo.get("ImagePath"); //$NON-NLS-1$
				if (path != null) {
					// Any failure, such as a missing file or bad path, is swallowed and gives
					// null, which makes getImage fall back to the silhouette.
					image = ImageDescriptor.createFromURL(new File(path).toURL()).createImage(false);
				}
			}
			catch (Exception e) {
			}
		}
		return image;
	}
}
