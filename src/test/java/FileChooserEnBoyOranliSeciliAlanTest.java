/*
 * Tests the image cropping window end to end: baslat builds it once through main, and every test
 * drives that same shared window through its static anaPanel, fieldX and fieldY, dispatching
 * combo, key and mouse events on the event thread. Results are checked by painting the image panel
 * into an off-screen image and by reading the crop files a mouse release writes into src/images,
 * which surukleBirak deletes after reading. The first test runs first because it checks the
 * startup state. Later tests set the image or ratio they depend on, since earlier tests leave the
 * window changed.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Drives the real window, started through main, by dispatching events on the event thread. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FileChooserEnBoyOranliSeciliAlanTest {
	/**
	 * Set by secicidenSec to the chooser dialog it answered, so a test can inspect the filter the
	 * window installed on it.
	 */
	private static JFileChooser acilanSecici;

	@BeforeAll
	static void baslat() throws Exception {
		FileChooserEnBoyOranliSeciliAlan.main(new String[0]);
		// Flushes the event queue so any work main posted to the event thread has run before a
		// test reads anaPanel.
		SwingUtilities.invokeAndWait(() -> {});
	}

	/**
	 * Order 1 makes this run before every test without an Order annotation, while the window still
	 * shows its startup state.
	 */
	@Test
	@Order(1)
	void startShowsGeyikAtSixteenToNineWith160x90Selection() throws Exception {
		assertEquals("Geyik", combo().getSelectedItem());
		assertEquals("16:9", oran());
		BufferedImage ekran = ekran();
		int geyik = ImageIO.read(new File("src/images/geyik.jpg")).getRGB(300, 300);
		assertEquals(geyik, ekran.getRGB(300, 300));
		// The startup border passes through (160,45) and (80,90), on the right and bottom edges of
		// a 160x90 box at the origin. The point (161,91), just outside that box, shows the image
		// unchanged.
		assertNotEquals(geyik, ekran.getRGB(160, 45));
		assertNotEquals(geyik, ekran.getRGB(80, 90));
		assertEquals(geyik, ekran.getRGB(161, 91));
		// A press and release at one point with no drag saves the current 160x90 selection plus
		// its copy scaled to 1024x576.
		BufferedImage[] tiklama = surukleBirak(100, 100);
		boyutlar(tiklama[0], 160, 90);
		boyutlar(tiklama[1], 1024, 576);
	}

	@Test
	void listShowsEachBuiltInImageAndRebuildsBothPanels() throws Exception {
		String[][] resimler = { { "Geyik", "geyik.jpg" }, { "Günbatımı", "gunbatimi.jpg" }, { "Kapı", "kapi.jpg" },
				{ "The Pines", "the_pines.jpg" }, { "Vana", "vana.jpeg" } };
		for (String[] resim : resimler) {
			// Setting 4:3 before each pick proves that choosing an image resets the ratio to 16:9.
			oranGir("4", "3");
			Component[] eskiPaneller = FileChooserEnBoyOranliSeciliAlan.anaPanel.getComponents();
			sec(resim[0]);
			assertEquals(resim[0], combo().getSelectedItem());
			assertEquals("16:9", oran());
			// New panel instances show that the window rebuilds both panels rather than repainting
			// the old ones.
			assertNotSame(eskiPaneller[0], FileChooserEnBoyOranliSeciliAlan.anaPanel.getComponent(0));
			assertNotSame(eskiPaneller[1], FileChooserEnBoyOranliSeciliAlan.anaPanel.getComponent(1));
			assertEquals(ImageIO.read(new File("src/images/" + resim[1])).getRGB(500, 500), ekran().getRGB(500, 500), resim[0]);
		}
	}

	@Test
	void chooserOffersJpgJpegPngAndCancelShowsSecimYok() throws Exception {
		sec("Geyik");
		// A null file cancels the chooser; Geyik is picked first so the panel must visibly change
		// to the secimYok image.
		secicidenSec(null);
		assertArrayEquals(new String[] { "jpg", "jpeg", "png" }, ((FileNameExtensionFilter) acilanSecici.getFileFilter()).getExtensions());
		assertEquals(ImageIO.read(new File("src/images/secimYok.jpg")).getRGB(100, 100), ekran().getRGB(100, 100));
	}

	@Test
	void chosenPngWithAlphaIsShownAndBothCropsAreSaved(@TempDir Path klasor) throws Exception {
		// The image has an alpha channel but every pixel is opaque, since Color(int) sets alpha to
		// 255, so the panel must show 0xFF3070C0.
		BufferedImage png = new BufferedImage(600, 400, BufferedImage.TYPE_INT_ARGB);
		Graphics grafik = png.getGraphics();
		grafik.setColor(new Color(0x3070C0));
		grafik.fillRect(0, 0, 600, 400);
		File dosya = klasor.resolve("seffaf.png").toFile();
		ImageIO.write(png, "png", dosya);

		secicidenSec(dosya);
		assertEquals(0xFF3070C0, ekran().getRGB(300, 300));
		// From (10,10) to (330,190) is exactly 320x180, already 16:9. The tolerance of 8 allows
		// small drift in the blue channel of the saved copy.
		assertEquals(0xC0, new Color(kaydet320x180(10, 10, 330, 190).getRGB(500, 300)).getBlue(), 8);
	}

	@Test
	void ratioFieldsRefuseTypedAndPastedLetters() throws Exception {
		// X starts empty so the result shows only what the filter let through: typed 1 and 2 pass
		// and typed a is dropped. The pasted b3 is refused as a whole rather than trimmed to 3,
		// and 4 is appended, giving 124:9.
		oranGir("", "9");
		JTextField alan = FileChooserEnBoyOranliSeciliAlan.fieldX;
		SwingUtilities.invokeAndWait(() -> {
			for (char harf : "1a2".toCharArray())
				alan.dispatchEvent(new KeyEvent(alan, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, harf));
			alan.replaceSelection("b3");
			alan.replaceSelection("4");
		});
		assertEquals("124:9", oran());
	}

	@Test
	void dragDrawsSelectionAtTypedRatio() throws Exception {
		sec("Geyik");
		oranGir("4", "3");
		// The 300x100 drag keeps the height of 100, so at 4:3 the width is about 133. The border
		// then runs down x=143 and along y=110, and x=145 lies outside it.
		surukleBirak(10, 10, 310, 110);
		BufferedImage ekran = ekran();
		assertNotEquals(ekran.getRGB(300, 300), ekran.getRGB(143, 60));
		assertNotEquals(ekran.getRGB(300, 300), ekran.getRGB(60, 110));
		assertEquals(ekran.getRGB(300, 300), ekran.getRGB(145, 60));
	}

	@Test
	void selectionShrinksLongerSideAndStopsAtRightAndBottomEdges() throws Exception {
		sec("Geyik");
		// Each drag keeps the shorter side, so 300x100 gives 177x100 and 100x300 gives 100x56.
		// Drags past the right or bottom edge are cut at that edge, leaving 99x56 and 177x99.
		boyutlar(surukleBirak(10, 10, 310, 110)[0], 177, 100);
		boyutlar(surukleBirak(10, 10, 110, 310)[0], 100, 56);
		boyutlar(surukleBirak(860, 10, 1100, 600)[0], 99, 56);
		boyutlar(surukleBirak(10, 540, 700, 760)[0], 177, 99);
	}

	@Test
	void releaseSavesRawCropAndCopyScaledTo1024Wide() throws Exception {
		sec("Vana");
		int vana = ImageIO.read(new File("src/images/vana.jpeg")).getRGB(0, 0);
		assertEquals(new Color(vana).getBlue(), new Color(kaydet320x180(100, 100, 420, 280).getRGB(500, 300)).getBlue(), 8);
		// A click with no drag near the lower right still saves a crop, here 60x33.
		boyutlar(surukleBirak(900, 600)[0], 60, 33);
	}

	@Test
	void selectionDraggedUpAndLeftIsSaved() throws Exception {
		sec("Kapı");
		// A drag 320 left and 180 up yields 320x180. A drag past the top and left edges stops at
		// 88x50, and a drag left and down yields 71x39.
		kaydet320x180(500, 400, 180, 220);
		boyutlar(surukleBirak(100, 50, -300, -300)[0], 88, 50);
		boyutlar(surukleBirak(900, 600, 800, 700)[0], 71, 39);
	}

	private static JComboBox<?> combo() {
		// The first panel's first child is the image list, which also holds the chooser entry
		// "Resim seç...".
		return (JComboBox<?>) ((Container) FileChooserEnBoyOranliSeciliAlan.anaPanel.getComponent(0)).getComponent(0);
	}

	private static String oran() {
		return FileChooserEnBoyOranliSeciliAlan.fieldX.getText() + ":" + FileChooserEnBoyOranliSeciliAlan.fieldY.getText();
	}

	private static void sec(String isim) throws Exception {
		SwingUtilities.invokeAndWait(() -> combo().setSelectedItem(isim));
	}

	private static void oranGir(String x, String y) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			FileChooserEnBoyOranliSeciliAlan.fieldX.setText(x);
			FileChooserEnBoyOranliSeciliAlan.fieldY.setText(y);
		});
	}

	/** Answers the modal chooser from a timer: approves the given file, or cancels when it is null. */
	private static void secicidenSec(File dosya) throws Exception {
		// Cleared first so a chooser left from an earlier call is never mistaken for this one.
		acilanSecici = null;
		// A timer is needed because sec blocks inside invokeAndWait until the modal chooser
		// closes. The dialog's own event loop still fires this timer on the event thread every 50
		// ms until a showing chooser dialog is found.
		Timer zamanlayici = new Timer(50, null);
		zamanlayici.addActionListener(e -> {
			for (Window pencere : Window.getWindows())
				if (pencere.isShowing() && pencere instanceof JDialog
						&& ((JDialog) pencere).getContentPane().getComponent(0) instanceof JFileChooser) {
					// Stopping first keeps later ticks from answering the same dialog twice.
					zamanlayici.stop();
					acilanSecici = (JFileChooser) ((JDialog) pencere).getContentPane().getComponent(0);
					if (dosya == null) {
						acilanSecici.cancelSelection();
					} else {
						acilanSecici.setSelectedFile(dosya);
						acilanSecici.approveSelection();
					}
				}
		});
		zamanlayici.start();
		sec("Resim seç...");
	}

	private static BufferedImage ekran() throws Exception {
		Component panel = FileChooserEnBoyOranliSeciliAlan.anaPanel.getComponent(1);
		BufferedImage ekran = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		// Painting on the event thread captures the panel as currently drawn, selection border
		// included, at the panel's own size.
		SwingUtilities.invokeAndWait(() -> panel.paint(ekran.getGraphics()));
		return ekran;
	}

	/**
	 * Presses at the first point, drags to each next one and releases at the last; returns the raw crop and the
	 * scaled copy, deleted once read.
	 */
	private static BufferedImage[] surukleBirak(int... xy) throws Exception {
		Component panel = FileChooserEnBoyOranliSeciliAlan.anaPanel.getComponent(1);
		File klasor = new File("src/images");
		// Names present before the drag are remembered so that only files this drag writes are
		// read and deleted.
		List<String> onceki = Arrays.asList(klasor.list());
		BufferedImage[] kayitlar = new BufferedImage[2];
		try {
			SwingUtilities.invokeAndWait(() -> {
				// i runs one step past the last pair: i=0 presses, middle pairs drag, and i equal
				// to the length releases. j clamps that last index so the release lands on the
				// final point, and a single pair gives a press and release in place.
				for (int i = 0; i <= xy.length; i += 2) {
					int olay = i == 0 ? MouseEvent.MOUSE_PRESSED : i == xy.length ? MouseEvent.MOUSE_RELEASED : MouseEvent.MOUSE_DRAGGED;
					int j = Math.min(i, xy.length - 2);
					panel.dispatchEvent(new MouseEvent(panel, olay, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
							xy[j], xy[j + 1], 1, false, MouseEvent.BUTTON1));
				}
			});
		} finally {
			// Placed in finally so new crop files are removed even when dispatching an event
			// fails.
			for (File dosya : klasor.listFiles((d, isim) -> isim.startsWith("secilenAlan") && !onceki.contains(isim))) {
				// secilenAlan has 11 characters, so charAt(11) is the character after the prefix.
				// An underscore marks the raw crop at index 0, anything else the scaled copy at
				// index 1, and a slot stays null when no such file was written.
				kayitlar[dosya.getName().charAt(11) == '_' ? 0 : 1] = ImageIO.read(dosya);
				dosya.delete();
			}
		}
		return kayitlar;
	}

	/** Drags a 320x180 selection at 16:9 and returns the copy scaled to 1024x576, both sizes checked. */
	private static BufferedImage kaydet320x180(int x0, int y0, int x1, int y1) throws Exception {
		BufferedImage[] kayitlar = surukleBirak(x0, y0, x1, y1);
		boyutlar(kayitlar[0], 320, 180);
		boyutlar(kayitlar[1], 1024, 576);
		return kayitlar[1];
	}

	private static void boyutlar(BufferedImage resim, int genislik, int yukseklik) {
		assertNotNull(resim, "not saved");
		// Comparing one WxH string reports both sizes together when either one differs.
		assertEquals(genislik + "x" + yukseklik, resim.getWidth() + "x" + resim.getHeight());
	}
}
