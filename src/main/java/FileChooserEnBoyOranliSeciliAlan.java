import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Lets the user mark an area of an image with a fixed width-to-height ratio and saves that area as
 * JPG files.
 */
public class FileChooserEnBoyOranliSeciliAlan {
	public static JPanel anaPanel = new JPanel();
	public static double oran;
	// They start at the fields' 16 and 9, so a release before the first drag scales at that ratio.
	public static double oranX = 16;
	public static double oranY = 9;
	public static JTextField fieldX;
	public static JTextField fieldY;
	private static BufferedImage resim;
	private static Rectangle seciliAlan;
	private static Point seciliAlanBaslangic;

	public FileChooserEnBoyOranliSeciliAlan() throws IOException {
		resim = ImageIO.read(new File("src/images/geyik.jpg"));
		// The starting selection of 160x90 matches the default 16:9 ratio.
		seciliAlan = new Rectangle(0, 0, 160, 90);
		seciliAlanBaslangic = new Point(0, 0);

		JFrame frame = new JFrame("Belirtilen En-Boy Oran ile Seçili Resim Alanını Kaydet | Kod Defteri [144]");
		frame.setLayout(null);
		anaPanel.setLayout(null);
		anaPanel.setBackground(new Color(211, 211, 211));
		anaPanel.setBounds(50, 50, 1400, 800);
		anaPanel.add(oranPaneli("Geyik"));
		anaPanel.add(resimPaneli());

		frame.add(anaPanel);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(1500, 900);
		frame.setResizable(false);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	public static BufferedImage resimSec() {
		JFileChooser fileChooser = new JFileChooser();

		FileNameExtensionFilter dosyaTuru = new FileNameExtensionFilter("Yalnız: JPG JPEG PNG", "jpg", "jpeg", "png");
		fileChooser.setFileFilter(dosyaTuru);

		int result = fileChooser.showOpenDialog(null);

		if (result == JFileChooser.APPROVE_OPTION) {
			File selectedFile = fileChooser.getSelectedFile();
			try {
				return ImageIO.read(selectedFile);
			} catch (IOException e) {
				e.printStackTrace();
				System.out.print("Bir hata oldu.");
			}
		} else if (result == JFileChooser.CANCEL_OPTION) {
			try {
				resim = ImageIO.read(new File("src/images/secimYok.jpg"));
			} catch (IOException e) {
				e.printStackTrace();
			}
			return resim;
		}
		return null;
	}

	public static JPanel oranPaneli(String dosyaIsmi) throws IOException {
		JPanel panel = new JPanel();
		panel.setLayout(null);
		panel.setBackground(new Color(125, 125, 125));
		panel.setBounds(0, 0, 280, 50);

		String[] resimDosyalari = { "Geyik", "Vana", "Kapı", "The Pines", "Günbatımı", "Resim seç..." };

		Arrays.sort(resimDosyalari);

		JComboBox<String> comboResim = new JComboBox<>(resimDosyalari);
		comboResim.setSelectedItem(dosyaIsmi);
		comboResim.setBounds(20, 10, 100, 30);
		comboResim.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String secilenResimAdi = (String) comboResim.getSelectedItem();

				if (secilenResimAdi != null) {
					String dosyaAdi = "";

					switch (secilenResimAdi) {
						case "Geyik":
							dosyaAdi = "geyik.jpg";
							break;
						case "Vana":
							dosyaAdi = "vana.jpeg";
							break;
						case "Kapı":
							dosyaAdi = "kapi.jpg";
							break;
						case "The Pines":
							dosyaAdi = "the_pines.jpg";
							break;
						case "Günbatımı":
							dosyaAdi = "gunbatimi.jpg";
							break;
						case "Resim seç...":
							resim = resimSec();
							break;
					}

					try {
						// For "Resim seç..." resim was already set by resimSec and dosyaAdi stays
						// empty, so no file is read here, unless resimSec found no image: then
						// secimYok.jpg is shown, as on cancel.
						if (!secilenResimAdi.equals("Resim seç..."))
							resim = ImageIO.read(new File("src/images/" + dosyaAdi));
						else if (resim == null)
							resim = ImageIO.read(new File("src/images/secimYok.jpg"));

						// Both panels are rebuilt. oranPaneli creates new fieldX and fieldY, which
						// resets the ratio to 16 and 9.
						anaPanel.removeAll();
						anaPanel.add(oranPaneli(secilenResimAdi));
						anaPanel.add(resimPaneli());
						anaPanel.revalidate();
						anaPanel.repaint();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		});

		fieldX = new JTextField("16");
		fieldX.setBounds(140, 10, 50, 30);
		((AbstractDocument) fieldX.getDocument()).setDocumentFilter(new DocumentFilter() {
			@Override
			public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
					throws BadLocationException {
				// "\\d*" also matches empty text, so replacements that remove characters still
				// pass.
				if (text.matches("\\d*")) { // Yalnızca sayıları kabul eder
					super.replace(fb, offset, length, text, attrs);
				}
			}
		});

		fieldY = new JTextField("9");
		fieldY.setBounds(210, 10, 50, 30);
		((AbstractDocument) fieldY.getDocument()).setDocumentFilter(new DocumentFilter() {
			@Override
			public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
					throws BadLocationException {
				if (text.matches("\\d*")) { // Yalnızca sayıları kabul eder
					super.replace(fb, offset, length, text, attrs);
				}
			}
		});

		panel.add(comboResim);
		panel.add(fieldX);
		panel.add(fieldY);

		return panel;
	}

	public static JPanel resimPaneli() {
		JPanel resimPanel = new JPanel() {
			@Override
			public void paintComponent(Graphics grafik) {
				// The image is drawn unscaled at 0,0, so panel mouse coordinates equal image pixel
				// coordinates and seciliAlan can be passed straight to getSubimage.
				grafik.drawImage(resim, 0, 0, null);
				grafik.drawRect(seciliAlan.x, seciliAlan.y, seciliAlan.width, seciliAlan.height);
			}
		};

		resimPanel.addMouseListener(new MouseInputAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				// Pressing moves only the origin. The old width and height stay until the first
				// drag event, shrunk at their ratio where they would run past the right or bottom
				// edge of the image.
				seciliAlanBaslangic = event.getPoint();
				seciliAlan.setLocation(seciliAlanBaslangic);
				double olcek = Math.min(1, Math.min((double) (resim.getWidth() - seciliAlan.x) / seciliAlan.width,
						(double) (resim.getHeight() - seciliAlan.y) / seciliAlan.height));
				seciliAlan.setSize((int) (seciliAlan.width * olcek), (int) (seciliAlan.height * olcek));
			}

			@Override
			public void mouseReleased(MouseEvent event) {
				// Each release writes two files: the raw crop and a copy scaled to 1024 wide. They
				// differ only by '_' versus '-', so neither overwrites the other.
				kaydet();
				kaydetOran();
			}
		});

		resimPanel.addMouseMotionListener(new MouseInputAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				// An empty field or a zero gives no ratio, so the selection stays until both fields
				// hold a number above zero.
				if (!fieldX.getText().matches("\\d*[1-9]\\d*") || !fieldY.getText().matches("\\d*[1-9]\\d*"))
					return;
				oranX = Double.parseDouble(fieldX.getText());
				oranY = Double.parseDouble(fieldY.getText());
				oran = oranX / oranY;

				int x = seciliAlanBaslangic.x;
				int y = seciliAlanBaslangic.y;
				// The pointer is held at the left and top edges of the image.
				int width = Math.max(0, e.getX()) - seciliAlanBaslangic.x;
				int height = Math.max(0, e.getY()) - seciliAlanBaslangic.y;

				// Clamps the right edge to the image width, then recomputes the height from the
				// ratio, keeping its sign, so the shape stays proportional.
				if (x + width > resim.getWidth()) {
					width = resim.getWidth() - x;
					height = (int) (Math.signum(height) * width / oran);
				}
				// Runs after the width clamp, so a height clamp here wins and the width is
				// recomputed from it, keeping its sign.
				if (y + height > resim.getHeight()) {
					height = resim.getHeight() - y;
					width = (int) (Math.signum(width) * height * oran);
				}

				// Shrinks whichever side is too long so the rectangle keeps the oranX:oranY ratio.
				// For example, a 300x100 drag at 16:9 gives 100 * 1.778 = 177.8 <= 300, so width
				// becomes 177. The sign is kept, so the drag direction is preserved, and seciliAlan
				// gets its corner at the smaller x and y with positive sizes.
				if (Math.abs(height) * oran <= Math.abs(width))
					width = (int) (Math.signum(width) * Math.abs(height) * oran);
				else
					height = (int) (Math.signum(height) * Math.abs(width) / oran);

				seciliAlan.setBounds(Math.min(x, x + width), Math.min(y, y + height), Math.abs(width), Math.abs(height));
				resimPanel.repaint();
			}
		});

		resimPanel.setBounds(0, 50, 1166, 768);
		return resimPanel;
	}

	private static void kaydetOran() {
		// Names have one-second resolution, so two releases in the same second write to the same
		// file name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-d HH-mm-ss");
		Date date = new Date();
		int genislik = 1024;
		// The height follows the entered ratio. With 16 and 9, yukseklik = 1024 * 9 / 16 = 576.
		int yukseklik = (int) (genislik * oranY / oranX);

		BufferedImage secilenAlan = resim.getSubimage(seciliAlan.x, seciliAlan.y, seciliAlan.width, seciliAlan.height);
		// TYPE_INT_RGB, since the JPEG writer takes no alpha channel nor 16 bits a channel.
		BufferedImage scaledImage = new BufferedImage(genislik, yukseklik, BufferedImage.TYPE_INT_RGB);

		Graphics2D graphics = scaledImage.createGraphics();
		graphics.drawImage(secilenAlan, 0, 0, genislik, yukseklik, null);
		graphics.dispose();

		File kaydedilecekDosya = new File("src/images/secilenAlan-" + dateFormat.format(date) + ".jpg");

		try {
			ImageIO.write(scaledImage, "jpg", kaydedilecekDosya);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void kaydet() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-d HH-mm-ss");
		Date date = new Date();
		BufferedImage secilenAlan = resim.getSubimage(seciliAlan.x, seciliAlan.y, seciliAlan.width, seciliAlan.height);
		BufferedImage rgbAlan = new BufferedImage(seciliAlan.width, seciliAlan.height, BufferedImage.TYPE_INT_RGB);

		Graphics2D graphics = rgbAlan.createGraphics();
		graphics.drawImage(secilenAlan, 0, 0, seciliAlan.width, seciliAlan.height, null);
		graphics.dispose();

		File kaydedilecekDosya = new File("src/images/secilenAlan_" + dateFormat.format(date) + ".jpg");

		try {
			ImageIO.write(rgbAlan, "jpg", kaydedilecekDosya);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			try {
				new FileChooserEnBoyOranliSeciliAlan();
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
	}
}
