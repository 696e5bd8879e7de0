/*
 * Settings window for the Vega provider, laid out with GridBagLayout in four rows. The rows hold
 * an install-directory field with a browse button, a key-medium combo box, a key-path field, and a
 * save button. Both text fields start with values read from the given VegaProvider. Pressing Enter
 * in either text field or clicking save runs actionPerformed, which shows a message chosen by the
 * combo box selection. The browse button's listener fills or clears the directory field.
 */
package bars.security;

import bars.Common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

class SettingsWindow extends JFrame implements ActionListener {
	JTextField vegaBinDirField;
	JTextField vegaSecretDirField;
	JComboBox choice;

	/**
	 * Puts one component at grid cell (x, y) with the given span. The equal weights of 100 share
	 * extra space evenly, fill NONE keeps each component at its preferred size, and align picks
	 * the edge of the cell it sticks to.
	 */
	private void addItem(JPanel p, JComponent c, int x, int y, int width,
			int height, int align) {
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = x;
		gc.gridy = y;
		gc.gridwidth = width;
		gc.gridheight = height;

		gc.weightx = 100.0;
		gc.weighty = 100.0;

		gc.insets = new Insets(5, 5, 5, 5);
		gc.anchor = align;
		gc.fill = GridBagConstraints.NONE;
		p.add(c, gc);
	}

	public SettingsWindow(VegaProvider prov)
	{
		// The window title and the labels below are in Ukrainian.
		super("Налаштування користувача");

		// Создать контейнер JPanel с диспетчером
		// компоновки GridBagLayout
		JPanel contentPane = new JPanel(new GridBagLayout());

		setContentPane(contentPane);

		// Установить пустую границу вокруг компоновщика
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		GridBagConstraints gbc = new GridBagConstraints();

		JLabel lbVegaBinDir = new JLabel("Директорія установки: ",
				SwingConstants.RIGHT);
		addItem(contentPane, lbVegaBinDir, 0, 0, 1, 1, GridBagConstraints.EAST);
		// добавить в первую строку
		// Создать и добавить текстовое поле
		vegaBinDirField = new JTextField(prov.getVegaBinDirectory(), 40);
		lbVegaBinDir.setLabelFor(vegaBinDirField);
		vegaBinDirField.addActionListener(this);
		addItem(contentPane, vegaBinDirField, 1, 0, 2, 1,
				GridBagConstraints.WEST);

		JButton btBrowse = new JButton("...");

		btBrowse.addActionListener(new browseDirAL());

		addItem(contentPane, btBrowse, 2, 0, 2, 1, GridBagConstraints.EAST);

		// Создать и добавить текстовую метку
		JLabel label2 = new JLabel("Носія таємного ключа: ",
				SwingConstants.RIGHT);
		addItem(contentPane, label2, 0, 1, 1, 1, GridBagConstraints.EAST);
		// добавить во вторую строку

		// ComboBox
		String[] strings = { "Диск користувача", "Носій типу SecureToken(АВТОР)",
				"Носій типу Plastic Card" };

		// The selected index, not the text, is what actionPerformed checks.
		choice = new JComboBox(strings);

		label2.setLabelFor(choice);
		addItem(contentPane, choice, 1, 1, 1, 1, GridBagConstraints.WEST);

		JLabel lbVegaSecretKeyPath = new JLabel("Шлях до ключа: ",
				SwingConstants.RIGHT);

		addItem(contentPane, lbVegaSecretKeyPath, 0, 2, 1, 1,
				GridBagConstraints.EAST);

		// Создать и добавить текстовое поле
		vegaSecretDirField = new JTextField(prov.getSecretKeyPath(), 40);
		lbVegaSecretKeyPath.setLabelFor(vegaSecretDirField);
		vegaSecretDirField.addActionListener(this);
		addItem(contentPane, vegaSecretDirField, 1, 2, 2, 1,
				GridBagConstraints.WEST);

		JButton button = new JButton("Зберегти");

		button.addActionListener(this);

		addItem(contentPane, button, 1, 3, 2, 1, GridBagConstraints.WEST);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Извлечь данные из текстового поля
		String urlString = vegaBinDirField.getText();

		// Index 0, the first entry (the user's disk), shows "Save1"; the other two entries show
		// "Save2".
		if (urlString != null) {
			// получить выбранный элемент
			if (choice.getSelectedIndex() == 0) {
				Common.WarningBox("Save1");

			} else {
				Common.WarningBox("Save2");
			}

		}
	}

	/**
	 * Inner class, so it can set the enclosing window's vegaBinDirField.
	 */
	class browseDirAL implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			JFileChooser c = new JFileChooser();
			c.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			// With a null parent the chooser is centered on screen, and the call blocks until it
			// closes.
			int rVal = c.showDialog(null, "Вкажіть директорію");
			if (rVal == JFileChooser.APPROVE_OPTION) {
				vegaBinDirField.setText(c.getSelectedFile().getAbsolutePath());

			}
			// Cancel, including closing the dialog, clears the field; an error result leaves it
			// unchanged.
			if (rVal == JFileChooser.CANCEL_OPTION) {
				vegaBinDirField.setText("");
			}

		}

	}

}
