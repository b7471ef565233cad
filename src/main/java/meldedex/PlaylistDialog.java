package meldedex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * This dialog allows the user to view a playlist and do other things related to audio.
 */
public class PlaylistDialog extends JDialog implements ActionListener, AudioConstants {

    private JTextArea playlistText;
    private JTextField txtSoundFilesDir;
    private JButton btnBrowseSoundFilesDir;
    private JButton btnRegeneratePlaylist;
    private JButton btnSavePlaylist;
    private JButton btnSaveBigTimerFiles;
    private JCheckBox chkAddSilence;
    private JComboBox cmboAddSilence;
    private JCheckBox chkAddPilotNames;
    private JTextField txtPilotNameFilesDir;
    private JButton btnBrowsePilotNameFilesDir;
    private JTextField txtPilotNamePattern;
    private int silenceMinutes;
    private String soundFilesDirName;
    private String pilotFilesDirName;
    private String pilotNamePattern;
    private F3kFileFilter m3uFilter;
    private F3kFileFilter xmlFilter;
    private F3kFileFilter clockPlaylistFilter;
    private File playListFile;
    private MeldeDex editor;
    private HtmlLabel lblPilotNamePattern;
    private HtmlLabel lblPilotDir;

    /**
     * A JLabel which can contain HTML formatting. It overrides setEnabled() to set colors properly.
     */
    public class HtmlLabel extends JLabel {
        @Override
        public void setEnabled(boolean enabled) {
            // For a label whose text is rendered as HTML (marked by the "html" client property),
            // the foreground is switched by hand. This keeps disabled HTML labels looking greyed.
            if (getClientProperty("html") != null) {
                Color foreground = enabled ? SystemColor.textText : Color.LIGHT_GRAY;
                setForeground(foreground);
            }
            super.setEnabled(enabled);
        }
    }

    /**
     * Default constructor.
     *
     * @param editor the editor whose data is used to build the playlist
     */
    public PlaylistDialog(MeldeDex editor) {
        super(editor, "MeldeDex: Audio Playlist Generator");
        this.editor = editor;
        int row = 0;
        super.setLayout(new GridBagLayout());
        super.setSize(650, 650);
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // On small screens the height is limited to 90% of the screen; for example, a screen
        // height of 720 gives 648.
        if (screen.height < 750) {
            super.setSize(650, screen.height * 9 / 10);
        }
        super.setLocationRelativeTo(editor);

        JLabel lblSoundFilesDir = new JLabel("Directory with sound files (absolute or relative path):");
        this.txtSoundFilesDir = new JTextField();
        // Pressing Enter in this field regenerates the playlist with the new directory.
        this.txtSoundFilesDir.addActionListener(this);
        this.txtSoundFilesDir.setActionCommand("REGENERATE");
        this.btnBrowseSoundFilesDir = createButton("Browse...", "BROWSE_DIR", new Dimension(70, 22));

        JPanel frmSoundFilesDir = new JPanel(new GridBagLayout());
        frmSoundFilesDir.add(this.txtSoundFilesDir, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        frmSoundFilesDir.add(this.btnBrowseSoundFilesDir, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

        this.playlistText = new JTextArea(30, 20);
        this.playlistText.setMargin(new Insets(10, 10, 10, 10));
        this.playlistText.setFont(new Font(null, Font.PLAIN, 12));
        this.playlistText.setLineWrap(false);
        JScrollPane scrollPane = new JScrollPane(playlistText, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Saving and exporting read their data from this text area. Making it read-only keeps the
        // saved output equal to what generatePlaylist produced.
        this.playlistText.setEditable(false);

        Dimension dim = new Dimension(140, 25);
        this.btnRegeneratePlaylist = createButton("Regenerate", "REGENERATE", dim);
        this.btnSavePlaylist = createButton("Save Playlist As...", "SAVE_AS", dim);
        this.btnSaveBigTimerFiles = createButton("Create Big Timer Files...", "BIG_TIMER", dim);
        JPanel frmButtons = new JPanel();
        frmButtons.add(this.btnRegeneratePlaylist);
        frmButtons.add(this.btnSavePlaylist);
        frmButtons.add(this.btnSaveBigTimerFiles);
        JButton btnClose = createButton("Close", "CLOSE", dim);

        this.chkAddSilence = new JCheckBox("Add a pause between groups:", false);
        this.chkAddSilence.setMargin(new Insets(0, 0, 0, 0));
        this.chkAddSilence.addActionListener(this);
        this.chkAddSilence.setActionCommand("ADD_SILENCE");
        this.cmboAddSilence = new JComboBox(new String[]{"1 minute", "2 minutes", "3 minutes", "4 minutes", "5 minutes"});
        this.cmboAddSilence.setPreferredSize(new Dimension(90, 22));
        this.cmboAddSilence.addActionListener(this);
        // The combo shares the checkbox's command, so changing either one recomputes
        // silenceMinutes and regenerates the playlist.
        this.cmboAddSilence.setActionCommand("ADD_SILENCE");
        // The pause combo and the pilot controls start disabled to match their unchecked
        // checkboxes.
        this.cmboAddSilence.setEnabled(false);
        JPanel frmAddSilence = new JPanel(new GridBagLayout());
        frmAddSilence.add(this.chkAddSilence, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        frmAddSilence.add(this.cmboAddSilence, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
        frmAddSilence.add(new JPanel(), new GridBagConstraints(2, 0, 1, 1, 1.0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.chkAddPilotNames = new JCheckBox("Include pilot name announcements", false);
        this.chkAddPilotNames.setMargin(new Insets(0, 0, 0, 0));
        this.chkAddPilotNames.addActionListener(this);
        this.chkAddPilotNames.setActionCommand("ADD_PILOTS");
        this.lblPilotDir = new HtmlLabel();
        this.lblPilotDir.setText("Directory with pilot name sound files (absolute or relative path):");
        this.lblPilotDir.setEnabled(false);
        this.txtPilotNameFilesDir = new JTextField();
        this.txtPilotNameFilesDir.addActionListener(this);
        this.txtPilotNameFilesDir.setActionCommand("REGENERATE");
        this.txtPilotNameFilesDir.setEnabled(false);
        this.btnBrowsePilotNameFilesDir = createButton("Browse...", "BROWSE_PILOTS", new Dimension(70, 22));
        this.btnBrowsePilotNameFilesDir.setEnabled(false);

        JPanel frmPilotNames = new JPanel(new GridBagLayout());
        frmPilotNames.add(this.txtPilotNameFilesDir, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        frmPilotNames.add(this.btnBrowsePilotNameFilesDir, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

        this.lblPilotNamePattern = new HtmlLabel();
        this.lblPilotNamePattern.setText("<html>Use these substitution keywords - <i>STARTNUMBER, LASTNAME, FIRSTNAME, INFO, EMAIL, FAI_AMA</i> "
                + "- to construct the pattern for your pilot name files. "
                + "<br><br>Pattern for pilot name sound files:");
        this.lblPilotNamePattern.setEnabled(false);
        this.txtPilotNamePattern = new JTextField("FIRSTNAME-LASTNAME.mp3");
        this.txtPilotNamePattern.addActionListener(this);
        this.txtPilotNamePattern.setActionCommand("REGENERATE");
        this.txtPilotNamePattern.setEnabled(false);

        JPanel frmPilotNamePattern = new JPanel(new GridBagLayout());
        frmPilotNamePattern.add(this.lblPilotNamePattern, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        frmPilotNamePattern.add(this.txtPilotNamePattern, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        super.add(lblSoundFilesDir, new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
        super.add(frmSoundFilesDir, new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
        super.add(frmAddSilence, new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
        super.add(this.chkAddPilotNames, new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(13, 10, 0, 10), 0, 0));
        super.add(this.lblPilotDir, new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(8, 10, 0, 10), 0, 0));
        super.add(frmPilotNames, new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
        super.add(frmPilotNamePattern, new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
        super.add(frmButtons, new GridBagConstraints(0, row++, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(15, 0, 0, 0), 0, 0));
        super.add(scrollPane, new GridBagConstraints(0, row++, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        super.add(btnClose, new GridBagConstraints(0, row++, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

        this.m3uFilter = new F3kFileFilter("m3u", "m3u playlist file (.m3u)");
        this.xmlFilter = new F3kFileFilter("xml", "iTunes playlist file (.xml)");
        // This filter has the same "m3u" extension as m3uFilter. It is told apart only by object
        // identity in browseSavePlaylist.
        this.clockPlaylistFilter = new F3kFileFilter("m3u", "\"Big Clock\" playlist file (.m3u)");

        // The playlist is filled before the dialog is shown, so the first view is already
        // populated.
        generatePlaylist();
        super.setVisible(true);
    }

    /**
     * Create a button.
     *
     * @param text the text to display on the button
     * @param command the action command that will be associated with this button
     * @param dim the minimum/preferred size (the actual size when packed is unknown)
     * @return the newly created button
     */
    private JButton createButton(String text, String command, Dimension dim) {
        JButton btn = new JButton(text);
        btn.addActionListener(this);
        btn.setActionCommand(command);
        btn.setMargin(new Insets(0, 5, 0, 5));
        if (dim != null) {
            // When a size is given, the margin set above is replaced by zero so the text fits the
            // fixed size.
            btn.setMargin(new Insets(0, 0, 0, 0));
            btn.setPreferredSize(dim);
            btn.setMinimumSize(dim);
        }
        return btn;
    }

    @Override
    public void actionPerformed(ActionEvent action) {
        if (action.getActionCommand().equals("REGENERATE")) {
            generatePlaylist();
        } else if (action.getActionCommand().equals("SAVE_AS")) {
            browseSavePlaylist();
        } else if (action.getActionCommand().equals("CLOSE")) {
            super.setVisible(false);
        } else if (action.getActionCommand().equals("BROWSE_DIR")) {
            browseSoundFilesDir();
        } else if (action.getActionCommand().equals("BROWSE_PILOTS")) {
            browsePilotNameFilesDir();
        } else if (action.getActionCommand().equals("ADD_PILOTS")) {
            // All pilot name controls follow the checkbox together, and the playlist is rebuilt to
            // add or drop the name entries.
            boolean enabled = this.chkAddPilotNames.isSelected();
            this.txtPilotNameFilesDir.setEnabled(enabled);
            this.txtPilotNamePattern.setEnabled(enabled);
            this.lblPilotNamePattern.setEnabled(enabled);
            this.lblPilotDir.setEnabled(enabled);
            this.btnBrowsePilotNameFilesDir.setEnabled(enabled);
            generatePlaylist();
        } else if (action.getActionCommand().equals("ADD_SILENCE")) {
            boolean enabled = this.chkAddSilence.isSelected();
            this.cmboAddSilence.setEnabled(enabled);
            // Combo index 0..4 maps to 1..5 minutes; for example, "3 minutes" is index 2, giving
            // 3. An unchecked box forces 0, so no pauses are generated.
            this.silenceMinutes = (enabled) ? this.cmboAddSilence.getSelectedIndex() + 1 : 0;
            generatePlaylist();
        } else if (action.getActionCommand().equals("BIG_TIMER")) {
            createBigTimerFiles();
        }
    }

    /**
     * Generate a playlist based on the parameters specified in the dialog.
     */
    public void generatePlaylist() {
        // These are the strings that will eventually get displayed
        ArrayList<String> playList = new ArrayList<>();
        // These fields are a snapshot of the text boxes and are read later by
        // getPilotNameFileName, getPlaylistFileEntry and createBigTimerFiles. Text typed without
        // pressing Enter or regenerating is therefore not used by those methods.
        this.soundFilesDirName = this.txtSoundFilesDir.getText().trim();
        this.pilotFilesDirName = this.txtPilotNameFilesDir.getText().trim();
        this.pilotNamePattern = this.txtPilotNamePattern.getText().trim();

        // Header
        if (this.editor.getCompetition().getCompetitionName() != null) {
            playList.add("# " + this.editor.getCompetition().getCompetitionName());
        }
        playList.add("# Playlist generated " + new Date(System.currentTimeMillis()));

        int nRounds = this.editor.getCompetition().getNumberOfRounds();
        for (int roundIndex = 0; roundIndex < nRounds; roundIndex++) {
            String[] taskPlayList = this.editor.getCompetition().getRoundTask(roundIndex).getPlaylist();
            if (roundIndex > 0) {
                // Between rounds, one one-minute silence entry is added per selected minute,
                // before every round except the first. A setting of 3 adds three entries.
                for (int i = 0; i < this.silenceMinutes; i++) {
                    playList.add(getPlaylistFileEntry(SILENCE_1_MINUTE));
                }
            }

            int nGroups = this.editor.getCompetition().getGroupCount(roundIndex);
            for (int group = 1; group <= nGroups; group++) {
                // Add a pause between each group (but not before the first group)
                if (group > 1) {
                    for (int i = 0; i < this.silenceMinutes; i++) {
                        playList.add(getPlaylistFileEntry(SILENCE_1_MINUTE));
                    }
                }

                // Add a sequence of files (in the correct order) to announce round and heat
                playList.add("#");
                playList.add("# ROUND " + (roundIndex + 1) + ", GROUP " + group);
                playList.add("# " + editor.getCompetition().getRoundTask(roundIndex).getDescription());
                playList.add("#");
                // Rounds are 0-based and groups are 1-based, so the group announcement lists are
                // indexed with group - 1.
                playList.add(getPlaylistFileEntry(ROUND_LIST[roundIndex]));
                if (this.editor.getCompetition().useLetterGroupNames()) {
                    playList.add(getPlaylistFileEntry(HEAT_LETTER_LIST[group - 1]));
                } else {
                    playList.add(getPlaylistFileEntry(HEAT_NUMBER_LIST[group - 1]));
                }

                // Optional: Include a sequence of pilot names
                if (this.chkAddPilotNames.isSelected()) {
                    CompetitorGroup compGroup = new CompetitorGroup(this.editor.getCompetition(), group, roundIndex, false);
                    int nPilots = compGroup.getCompetitorCount();
                    for (int i = 0; i < nPilots; i++) {
                        Competitor comp = compGroup.getCompetitor(i);
                        // Empty competitor slots are skipped, so no entry is produced for them.
                        if (comp != null) {
                            String pilotNameFileName = getPilotNameFileName(comp);
                            // Pilot name entries use the pilot directory, not the sound-files
                            // directory. With no pilot directory, the bare file name is listed.
                            if (this.pilotFilesDirName != null && this.pilotFilesDirName.length() > 0) {
                                pilotNameFileName = this.pilotFilesDirName + File.separator + pilotNameFileName;
                            }
                            playList.add(pilotNameFileName);
                        }
                    }
                }

                // The task-specific announcements
                if (taskPlayList == null || taskPlayList.length == 0) {
                    playList.add("#############################################################################");
                    playList.add("# WARNING: playlist cannot be correctly generated for old MeldeDex data files!");
                    playList.add("# Task specific sound files are not included here.");
                    playList.add("#############################################################################");
                } else {
                    for (int i = 0; i < taskPlayList.length; i++) {
                        playList.add(getPlaylistFileEntry(taskPlayList[i]));
                    }
                }
            }
        }

        this.playlistText.setText(null);
        for (String line : playList) {
            this.playlistText.append(line);
            this.playlistText.append("\n");
        }
        // Moving the caret to the start scrolls the view back to the top after regenerating.
        this.playlistText.setCaretPosition(0);
    }

    /**
     * Get general file name string for this pilot, based on the entered pattern.
     *
     * @param pilot the pilot to query
     * @return the associated file name string, minus any path
     */
    private String getPilotNameFileName(Competitor pilot) {
        String startNumber = "" + pilot.getStartNumber();
        String firstName = pilot.getProperty("First Name").trim();
        String lastName = pilot.getProperty("Last Name").trim();
        String email = pilot.getProperty("E-mail").trim();
        String faiAmaNum = pilot.getProperty("FAI/AMA Num").trim();
        String info = pilot.getProperty("Info").trim();
        // Substitutions run one after another, so text inserted by an earlier replacement is
        // searched by the later ones. Keywords are case-sensitive. For example, the pattern
        // "FIRSTNAME-LASTNAME.mp3" with John / Smith gives "John-Smith.mp3".
        String pilotName = this.pilotNamePattern.replace("STARTNUMBER", startNumber);
        pilotName = pilotName.replace("FIRSTNAME", firstName);
        pilotName = pilotName.replace("LASTNAME", lastName);
        pilotName = pilotName.replace("INFO", info);
        pilotName = pilotName.replace("EMAIL", email);
        pilotName = pilotName.replace("FAI_AMA", faiAmaNum);

        return pilotName;
    }

    /**
     * Get playlist entry for the specified key.
     *
     * @param key the relative path & filename
     * @return the full path + file name for the specified file
     */
    private String getPlaylistFileEntry(String key) {
        return getPlaylistFileEntry(key, File.separator);
    }

    /**
     * Get playlist entry for the specified key.
     *
     * @param key the relative path & filename
     * @param separator the file separator to use
     * @return the full path + file name for the specified file, using the
     * given separator
     */
    private String getPlaylistFileEntry(String key, String separator) {
        // A blank directory leaves the key as given, which makes the entry relative. Otherwise the
        // entry is dir + separator + key; for example, "sounds" and "a.mp3" give "sounds/a.mp3"
        // with "/".
        if (this.soundFilesDirName != null && this.soundFilesDirName.trim().length() > 0) {
            return this.soundFilesDirName + separator + key;
        } else {
            return key;
        }
    }

    /**
     * Prompt user to select a directory for all files.
     */
    public void browseSoundFilesDir() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Select directory with audio files");
        // This chooser starts in the working directory and does not update the editor's current
        // directory, unlike the other choosers here.
        fileChooser.setCurrentDirectory(new File("."));
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setAcceptAllFileFilterUsed(false);
        int returnVal = fileChooser.showDialog(this, "Select directory");
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            this.txtSoundFilesDir.setText(file.getAbsolutePath());
            generatePlaylist();
        }
    }

    /**
     * Prompt user to select a directory for all pilot name files.
     */
    public void browsePilotNameFilesDir() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Select directory with pilot name audio files");
        fileChooser.setCurrentDirectory(this.editor.getCurrentDir());
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setAcceptAllFileFilterUsed(false);
        int returnVal = fileChooser.showDialog(this, "Select directory");
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // The chosen location is remembered in the editor for the next file dialog.
            this.editor.setCurrentDir(fileChooser.getCurrentDirectory());
            File file = fileChooser.getSelectedFile();
            this.txtPilotNameFilesDir.setText(file.getAbsolutePath());
            generatePlaylist();
        }
    }

    /**
     * Prompt user to select a path and name for saving a playlist file. Both m3u
     * and xml file filters are available.
     */
    private void browseSavePlaylist() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Select file name for saving the playlist");
        fileChooser.addChoosableFileFilter(this.m3uFilter);
        fileChooser.addChoosableFileFilter(this.xmlFilter);
        fileChooser.addChoosableFileFilter(this.clockPlaylistFilter);
        fileChooser.setFileFilter(this.m3uFilter);
        fileChooser.setCurrentDirectory(this.editor.getCurrentDir());
        // The default save name comes from the loaded file with every ".f3k" removed. It is only
        // set when no playlist file has been chosen yet in this dialog.
        if (this.playListFile == null && this.editor.getLoadedFile() != null) {
            this.playListFile = new File(this.editor.getLoadedFile().getName().replace(".f3k", ""));
        }
        fileChooser.setSelectedFile(this.playListFile);
        int returnVal = fileChooser.showDialog(this, "Save playlist");
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            this.editor.setCurrentDir(fileChooser.getCurrentDirectory());
            this.playListFile = fileChooser.getSelectedFile();
            if (this.playListFile == null) {
                return;
            }
            // If the name has neither extension, one is added from the chosen filter. The Big
            // Clock filter is not the XML filter, so it gets ".m3u".
            if (!F3kFileFilter.getExtension(this.playListFile).equalsIgnoreCase("m3u")
                    && !F3kFileFilter.getExtension(this.playListFile).equalsIgnoreCase("xml")) {
                if (fileChooser.getFileFilter() == this.xmlFilter) {
                    this.playListFile = new File(this.playListFile.getAbsolutePath() + ".xml");
                } else {
                    this.playListFile = new File(this.playListFile.getAbsolutePath() + ".m3u");
                }
            }
            // An existing file is only replaced after the user confirms.
            if (this.playListFile.exists()) {
                int reply = JOptionPane.showConfirmDialog(this, "File \"" + this.playListFile.getName() + "\" exists.\nDo you want to overwrite it?", "File exists", JOptionPane.YES_NO_OPTION);
                if (reply != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            try {
                // The writer is chosen by the final file extension, not by the selected filter. A
                // name typed as "x.xml" while the m3u filter is active is written as XML, and the
                // Big Clock adjustment applies only to .m3u files saved with that filter.
                if (F3kFileFilter.getExtension(this.playListFile).equalsIgnoreCase("m3u")) {
                    FileOutputStream fs = new FileOutputStream(this.playListFile);
                    String text = this.playlistText.getText();
                    if (fileChooser.getFileFilter() == this.clockPlaylistFilter) {
                        text = adjustPlaylistForBigClock(text);
                    }
                    fs.write(text.getBytes());
                    fs.close();
                } else {
                    exportPlaylistAsXML(this.playListFile);
                }
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this, "Failed when writing to file \"" + this.playListFile.getName() + "\":\n\n" + ex.getLocalizedMessage() + "\n\n" + ex.getStackTrace());
            }
        }
    }

    /**
     * Update a playlist for use with a "Big Clock" style timer. Landing window
     * files are switched to their .wma versions, and some of them are followed
     * by two seconds of silence.
     *
     * @param text the playlist text to be modified
     * @return the new playlist text
     */
    private String adjustPlaylistForBigClock(String text) {
        String newText = text;
        // Each replaced file name is followed by two one-second silence entries, each on its own
        // line.
        String silence = "\n" + getPlaylistFileEntry(SILENCE_1_SECOND) + "\n" + getPlaylistFileEntry(SILENCE_1_SECOND);
        // String.replaceAll treats backslashes in the replacement text as escape characters, so
        // each backslash in the silence entries is doubled here; without this, Windows paths would
        // lose their separators.
        silence = silence.replaceAll("\\\\", "\\\\\\\\");
        newText = newText.replaceAll("window_3_min_prep_10_min_poker_30_sec_landing.mp3", "window_3_min_prep_10_min_poker_30_sec_landing.wma");
        newText = newText.replaceAll("window_3_min_prep_10_min_working_30_sec_landing.mp3", "window_3_min_prep_10_min_working_30_sec_landing.wma");
        newText = newText.replaceAll("window_3_min_prep_7_min_working_30_sec_landing.mp3", "window_3_min_prep_7_min_working_30_sec_landing.wma");
        // Only the all-up landing windows get the trailing silence; the other windows only switch
        // from .mp3 to .wma.
        newText = newText.replaceAll("window_3_min_prep_3_min_all_up_30_sec_landing.mp3", "window_3_min_prep_3_min_all_up_30_sec_landing.wma" + silence);
        newText = newText.replaceAll("window_1_min_prep_3_min_all_up_30_sec_landing.mp3", "window_1_min_prep_3_min_all_up_30_sec_landing.wma" + silence);
        return newText;
    }

    /**
     * Write a playlist in iTunes-compatible xml format.
     *
     * @param playListFile the name of the playlist file to be written
     * @throws IOException thrown if an I/O error occurs
     */
    private void exportPlaylistAsXML(File playListFile) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n").append("<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n").append("<plist version=\"1.0\">\n").append("<dict>\n").append("<key>Tracks</key>\n").append("<dict>\n");

        String playlistName = playListFile.getName();
        // The playlist name is the file name without its extension, with underscores turned into
        // spaces; "spring_cup.xml" becomes "spring cup". This relies on the name containing a dot,
        // which the extension step in browseSavePlaylist ensures.
        playlistName = playlistName.substring(0, playlistName.lastIndexOf('.')).replaceAll("_", " ");
        Random randomGen = new Random();
        // The first track ID is random in 0..999999, and later new tracks count up from it. For
        // example, a start of 41000 gives 41000, 41001, ... in order of first appearance.
        int trackID = (int) (randomGen.nextDouble() * 1000000);
        HashMap<String, Integer> includedTracks = new HashMap<>();
        ArrayList<Integer> playlistTracks = new ArrayList<>();
        boolean warningDisplayed = false;

        // Lines starting with "#" are header and warning comments and are skipped. The trailing
        // newline after the last line produces no empty element, because split drops trailing
        // empty strings.
        String[] lines = this.playlistText.getText().split("\\n");
        for (int i = 0; i < lines.length; i++) {
            String aLine = lines[i];
            if (!aLine.startsWith("#")) {
                File aFile = new File(aLine);
                // Only the first invalid entry asks the user. Cancel returns before anything is
                // written; after OK, every later invalid entry is included without a prompt.
                if (!aFile.isAbsolute() || !aFile.exists()) {
                    if (!warningDisplayed) {
                        int reply = JOptionPane.showConfirmDialog(this, String.format("Playlist entry \"%s\" does not point to an actual file. \nBe sure to select correct directories for all audio files. \niTunes will not import a playlist entry which does not point to an existing file (a full file path). \nDo you want to ignore all invalid file warnings and continue?", aLine), "Invalid playlist entry", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
                        if (reply != JOptionPane.OK_OPTION) {
                            return;
                        }
                        warningDisplayed = true;
                    }
                }
                String trackName = aFile.getName();
                // Tracks are deduplicated by bare file name, not full path. Repeated entries reuse
                // the first track ID, so the playlist can list the same ID many times.
                if (includedTracks.containsKey(trackName)) {
                    playlistTracks.add(includedTracks.get(trackName));
                } else {
                    sb.append("<key>").append(trackID).append("</key>\n").append("<dict>\n");
                    sb.append("<key>Track ID</key><integer>").append(trackID).append("</integer>\n");
                    sb.append("<key>Album</key><string>").append("MeldeDex").append("</string>\n");
                    sb.append("<key>Artist</key><string>").append("MeldeDex").append("</string>\n");
                    sb.append("<key>Track Type</key><string>").append("File").append("</string>\n");
                    // The ampersand is escaped before "<" so that the "&" added by "&lt;" is not
                    // escaped again.
                    sb.append("<key>Location</key><string>").append("file://localhost").append(aFile.toURI().getPath().replace("&", "&amp;").replace("<", "&lt;")).append("</string>\n");
                    sb.append("<key>File Folder Count</key><integer>-1</integer>\n");
                    sb.append("<key>Library Folder Count</key><integer>-1</integer>\n");
                    sb.append("</dict>\n");
                    playlistTracks.add(trackID);
                    includedTracks.put(trackName, trackID);
                    trackID++;
                }
            }
        }

        sb.append("</dict>\n");
        sb.append("<key>Playlists</key>\n").append("<array>\n").append("<dict>\n");
        sb.append("<key>Name</key><string>").append(playlistName.replace("&", "&amp;").replace("<", "&lt;")).append("</string>\n");
        sb.append("<key>All Items</key><true/>\n");
        sb.append("<key>Playlist Items</key>\n<array>\n");
        for (Integer track : playlistTracks) {
            sb.append("<dict>\n  <key>Track ID</key><integer>").append(track).append("</integer>\n</dict>\n");
        }
        sb.append("</array>\n</dict>\n</array>\n</dict>\n</plist>\n");

        // The file is only opened after every entry is processed, so cancelling at the warning
        // leaves any existing file untouched.
        FileOutputStream fs = new FileOutputStream(playListFile);
        fs.write(sb.toString().getBytes());
        fs.close();
    }

    /**
     * Prompt user to select a directory for all timer files. Then generate the
     * "contest.txt" file, and, if pilot names are included, the roster files
     * and copies of the pilot name sound files.
     */
    public void createBigTimerFiles() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Select directory to save Big Timer files");
        fileChooser.setCurrentDirectory(this.editor.getCurrentDir());
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setAcceptAllFileFilterUsed(false);
        int returnVal = fileChooser.showDialog(this, "Select directory");
        if (returnVal != JFileChooser.APPROVE_OPTION) {
            return;
        }
        this.editor.setCurrentDir(fileChooser.getCurrentDirectory());
        File dir = fileChooser.getSelectedFile();
        FileOutputStream fs;

        // These are the strings that will be written at the end
        ArrayList<String> tasksFile = new ArrayList<>();

        // Header
        if (this.editor.getCompetition().getCompetitionName() != null) {
            tasksFile.add("// " + this.editor.getCompetition().getCompetitionName());
        }
        tasksFile.add("// Playlist generated " + new Date(System.currentTimeMillis()));
        boolean hideWarning = false;

        int nRounds = this.editor.getCompetition().getNumberOfRounds();
        for (int roundIndex = 0; roundIndex < nRounds; roundIndex++) {
            String[] taskPlayList = this.editor.getCompetition().getRoundTask(roundIndex).getPlaylist();

            // Add a sequence of files (in the correct order) to describe the round
            int nGroups = this.editor.getCompetition().getGroupCount(roundIndex);
            int windowLength = this.editor.getCompetition().getRoundTask(roundIndex).getWindowTime();
            int nWindows = 1;
            String startHorn = "/timer/horn_1_sec.mp3";
            String endHorn = "/timer/horn_1_sec.mp3";
            // Only the first task playlist entry is used as the round description. Old data
            // without a task playlist leaves this field empty.
            String taskDescription = (taskPlayList == null || taskPlayList.length == 0) ? "" : "/tasks/" + taskPlayList[0];
            // A window time of zero or less switches the round to several fixed 183-second
            // windows, one per flight, with different start and end horns.
            if (windowLength <= 0) {
                windowLength = 183;
                nWindows = this.editor.getCompetition().getRoundTask(roundIndex).getNumFlights();
                startHorn = "/timer/horn_3_sec.mp3";
                endHorn = "/timer/horn_half_sec.mp3";
            }
            tasksFile.add("//");
            tasksFile.add("// ROUND " + (roundIndex + 1));
            tasksFile.add("// " + this.editor.getCompetition().getRoundTask(roundIndex).getDescription());
            tasksFile.add("//");
            // The fields are round, groups, window seconds, window count, start horn, end horn and
            // task file. For example:
            // "[round]1,4,600,1,/timer/horn_1_sec.mp3,/timer/horn_1_sec.mp3,/tasks/a.mp3".
            tasksFile.add("[round]"
                    + (roundIndex + 1) + ","
                    + nGroups + ","
                    + windowLength + ","
                    + nWindows + ","
                    + startHorn + ","
                    + endHorn + ","
                    + taskDescription);

            if (this.chkAddPilotNames.isSelected()) {
                File pilotsDir = new File(dir, "Pilots");
                // The Pilots directory is shared by all rounds and is only created if it is
                // missing.
                if (!pilotsDir.isDirectory()) {
                    pilotsDir.mkdir();
                }

                // Include the specified sequence of pilot names in a roster file
                for (int group = 1; group <= nGroups; group++) {
                    File rosterTxt = new File(dir, "roster_" + (roundIndex + 1) + "_" + Competition.groupNumberToLetter(group) + ".txt");
                    try {
                        fs = new FileOutputStream(rosterTxt);
                        String line;
                        CompetitorGroup compGroup = new CompetitorGroup(this.editor.getCompetition(), group, roundIndex, false);
                        int nPilots = compGroup.getCompetitorCount();
                        // Each roster file has one "[pilotcount]" line and then one "[pilot][full
                        // name][file name]" line per competitor.
                        line = "[pilotcount]" + nPilots + "\n";
                        fs.write(line.getBytes());
                        for (int i = 0; i < nPilots; i++) {
                            Competitor pilot = compGroup.getCompetitor(i);
                            String pilotNameFileName = getPilotNameFileName(pilot);
                            line = "[pilot][" + pilot.getFullName() + "][" + pilotNameFileName + "]\n";
                            fs.write(line.getBytes());

                            // Copy the file if it exists and no copy is there yet
                            File pilotNameFile = new File(pilotsDir, pilotNameFileName);
                            // Existing copies are never overwritten, so a pilot flying in several
                            // rounds is copied once and the file is reused.
                            if (!pilotNameFile.exists()) {
                                // When no pilot directory is given, a null parent makes File
                                // resolve the name against the working directory.
                                File pilotNameFileSource = new File(this.pilotFilesDirName == null || this.pilotFilesDirName.isEmpty() ? null : this.pilotFilesDirName, pilotNameFileName);
                                if (pilotNameFileSource.exists() == true) {
                                    Files.copy(pilotNameFileSource.toPath(), pilotNameFile.toPath());
                                } else {
                                    if (hideWarning == false) {
                                        int reply = JOptionPane.showConfirmDialog(this, String.format("Pilot name audio file \"%s\" not found.\nDo you want to ignore all invalid file warnings and continue?", pilotNameFileSource.getName()), "Pilot name audio file not found", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
                                        if (reply != JOptionPane.OK_OPTION) {
                                            // Cancel stops the whole export before contest.txt is
                                            // written. Roster files already written for earlier
                                            // groups stay on disk.
                                            fs.close();
                                            return;
                                        }
                                        // After one OK, missing pilot files are not reported again
                                        // for the rest of this export, across all rounds and
                                        // groups.
                                        hideWarning = true;
                                    }
                                }
                            }
                        }
                        fs.close();
                    } catch (IOException e) {
                        // A failure on one roster file is reported, and the loop continues with
                        // the next group.
                        JOptionPane.showMessageDialog(this, "Failed when writing to file \"" + rosterTxt.getAbsolutePath() + "\":\n\n" + e.getLocalizedMessage() + "\n\n" + e.getStackTrace());
                    }
                }
            }
        }

        // Assemble contents of the "contest.txt" file for the Big Timer
        String header
                = "// Prep time\n"
                + "[pre_time]180\n"
                + "// Space between AULD windows\n"
                + "[auld_gap]60\n"
                + "// Space between heat windows\n"
                + "[heat_gap]" + (this.silenceMinutes * 60) + "\n"
                + "// Space between round windows\n"
                + "[round_gap]60\n"
                + "// landing window\n"
                + "[land_time]30\n"
                + "// no pilot display stop time\n"
                + "[focus_time]45\n"
                + "// countdown this many seconds\n"
                + "[count_last]15\n"
                + "// Attention to round announcement and minutes\n"
                + "[attn_tone]/timer/bell.mp3\n"
                + "// landing warning\n"
                + "[land_warn]/timer/all_planes_must_land_30_sec.mp3\n"
                + "// landing buzzer\n"
                + "[land_tone]/timer/horn_1_sec.mp3\n"
                + "// whether or not the window timer has big Round/Heat numbers\n"
                + "// 1 = yes\n"
                + "// 0 = no\n"
                + "[big_round_heat]1\n"
                + "// future pre-announcement window time\n"
                + "[pre_delta]0\n"
                + "//\n";

        // Write the output strings to the "contest.txt" text file
        File tasksTxt = new File(dir, "contest.txt");
        byte[] newLine = "\n".getBytes();
        try {
            fs = new FileOutputStream(tasksTxt);
            // The fixed header is written first, followed by the per-round lines, each ending in a
            // newline. heat_gap comes from the pause setting; for example, 3 minutes gives 180,
            // and an unchecked pause gives 0.
            fs.write(header.getBytes());
            for (String line : tasksFile) {
                fs.write(line.getBytes());
                fs.write(newLine);
            }
            fs.close();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Failed when writing to file \"" + tasksTxt.getAbsolutePath() + "\":\n\n" + e.getLocalizedMessage() + "\n\n" + e.getStackTrace());
        }
    }
}
