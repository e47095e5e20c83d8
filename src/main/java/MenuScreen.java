import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import pelnetor.io.ResourceCache;
import pelnetor.math.RandomUtil;
import pelnetor.tools.StringUtil;

/**
 * Cette classe g&egrave;re tout ce qui concerne les menus et les &eacute;crans globaux.
 */
public final class MenuScreen {

    /**
     * Largeur de l'&eacute;cran en pixels.
     */
    int screenWidth;

    /**
     * Hauteur de l'&eacute;cran en pixels.
     */
    int screenHeight;

    /**
     * Centre horizontal de l'&eacute;cran.
     */
    int centerX;

    /* ------------------------------------------------------------------------------------------
       Barre de soft-keys (boutons en bas d'&eacute;cran)
       ------------------------------------------------------------------------------------------ */

    /**
     * Texte affich&eacute; sur la soft-key gauche.
     */
    static String softKeyLeft = "";

    /**
     * Texte affich&eacute; sur la soft-key droite.
     */
    static String softKeyRight = "";

    /* ------------------------------------------------------------------------------------------
       Constantes de langue globales
       ------------------------------------------------------------------------------------------ */

    /**
     * Liste des langues disponibles dans le jeu.
     */
    public static final String[] LANGUAGES = {"ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL", "PORTUGUÊS"};

    /* ------------------------------------------------------------------------------------------
       Entr&eacute;es de menu (options)
       ------------------------------------------------------------------------------------------ */

    /**
     * Tableau contenant le texte de toutes les options du menu courant.
     */
    String[] options;

    /**
     * D&eacute;calage horizontal de d&eacute;filement des options (en pixels).
     */
    int scrollOffset;

    /* ------------------------------------------------------------------------------------------
       Gestion de la fonte
       ------------------------------------------------------------------------------------------ */

    /**
     * Police de caract&egrave;res par d&eacute;faut utilis&eacute;e dans le menu.
     */
    Font smallFont;

    /**
     * Police de caract&egrave;res large (titres).
     */
    Font largeFont;

    /**
     * Hauteur de la petite police en pixels.
     */
    int fontHeight;

    /* ------------------------------------------------------------------------------------------
       Cache de rendu (buffer image)
       ------------------------------------------------------------------------------------------ */

    /**
     * Image utilis&eacute;e comme tampon de rendu.
     */
    Image buffer;

    /**
     * Contexte graphique du tampon de rendu.
     */
    Graphics bufferGraphics;

    /**
     * Indique si le cache de rendu doit &ecirc;tre recalcul&eacute; au prochain rafra&icirc;chissement.
     */
    boolean dirty = true;

    /* ------------------------------------------------------------------------------------------
       Images embarqu&eacute;es JAR (charg&eacute;es &agrave; la demande)
       ------------------------------------------------------------------------------------------ */

    /**
     * Image de fond du menu ("/0.png").
     */
    final int backgroundIndex = 0;

    /**
     * Image de verrouillage ("/1.png").
     */
    final int lockIndex = 1;

    /**
     * Image des boutons d'en-t&ecirc;te ("/2.png").
     */
    final int headerIndex = 2;

    /**
     * Bande des vues des circuits ("/3.png").
     */
    final int stripIndex = 3;

    /**
     * Tableau pour stocker les images g&eacute;n&eacute;riques.
     */
    Image[] images = new Image[5];

    /* ------------------------------------------------------------------------------------------
       Constantes de mise en page
       ------------------------------------------------------------------------------------------ */

    /**
     * Hauteur de la ligne d'en-t&ecirc;te.
     */
    int headerHeight = 11;

    /**
     * Marge basse r&eacute;serv&eacute;e en pixels.
     */
    int bottomMargin;

    /**
     * Index s&eacute;lectionn&eacute; actuellement.
     */
    int selected = 0;

    /**
     * Index (&agrave; partir de 1) de l'&eacute;l&eacute;ment choisi dans la premi&egrave;re liste.
     */
    private int chosenIndex;

    /**
     * R&eacute;f&eacute;rence du MIDlet principal.
     */
    private GameMidlet app;

    /**
     * Indique si le message de confirmation est affich&eacute;.
     */
    boolean showingInfo = false;

    /**
     * Index (&agrave; partir de 1) de la s&eacute;lection retenue pour la course.
     */
    public static int trackIndex = 0;

    /* ------------------------------------------------------------------------------------------
       Couleurs des cases de s&eacute;lection
       ------------------------------------------------------------------------------------------ */

    /**
     * Couleurs des cases non s&eacute;lectionn&eacute;es.
     */
    static int[] topColors = {0x414141, 0x383838, 0x454545, 0x363636};

    /**
     * Couleurs interm&eacute;diaires pr&eacute;calcul&eacute;es pour l'animation de surbrillance.
     */
    static int[][] gradientCache;

    /**
     * Couleurs de la case s&eacute;lectionn&eacute;e.
     */
    static int[] bottomColors = {0xcb000b, 0xa10000, 0xb00005, 0x900003};

    /**
     * Dur&eacute;es restantes (en ticks) de la surbrillance de chaque case.
     */
    int[] highlightTimers = null;

    /* ------------------------------------------------------------------------------------------
       &Eacute;l&eacute;ments de la bo&icirc;te de dialogue
       ------------------------------------------------------------------------------------------ */

    /**
     * Fonte actuelle utilis&eacute;e dans la bo&icirc;te de dialogue.
     */
    Font dialogFont;

    /**
     * Lignes de texte affich&eacute;es dans la bo&icirc;te de dialogue.
     */
    String[] dialogLines;

    /**
     * R&eacute;ponses propos&eacute;es dans la bo&icirc;te de dialogue.
     */
    String[] dialogChoices;

    /**
     * Visibilit&eacute; courante de la bo&icirc;te de dialogue.
     */
    boolean dialogOpen = false;

    /**
     * R&eacute;ponse actuellement s&eacute;lectionn&eacute;e dans la bo&icirc;te de dialogue.
     */
    int dialogIndex;

    /**
     * R&eacute;sultat courant de la bo&icirc;te de dialogue.
     */
    int dialogResult;

    /**
     * Position verticale courante du texte d&eacute;filant.
     */
    private int scrollTick = 0;

    /**
     * Masque de bits repr&eacute;sentant les &eacute;l&eacute;ments d&eacute;verrouill&eacute;s de la premi&egrave;re liste.
     */
    static int unlockMask = (1 << 28) - 1;

    /**
     * Masque de bits repr&eacute;sentant les &eacute;l&eacute;ments d&eacute;verrouill&eacute;s de la seconde liste.
     */
    static int upgradeMask = (1 << 28) - 1;

    /* ------------------------------------------------------------------------------------------
       Textes des &eacute;crans
       ------------------------------------------------------------------------------------------ */

    /**
     * Lignes de titre de chaque &eacute;l&eacute;ment de la premi&egrave;re liste.
     */
    public static String[][] trackTitles;

    /**
     * Lignes de description de chaque &eacute;l&eacute;ment de la premi&egrave;re liste.
     */
    public static String[][] trackDetails;

    /**
     * Noms transmis au jeu selon le choix dans la premi&egrave;re liste.
     */
    public static String[] trackNames;

    /**
     * Noms des &eacute;l&eacute;ments de la seconde liste.
     */
    public static String[] carNames;

    /**
     * Statistiques (en pourcentage) de chaque &eacute;l&eacute;ment de la seconde liste.
     */
    public static int[][] statValues;

    /**
     * Noms transmis au jeu selon le choix dans la seconde liste.
     */
    public static String[] carConfigNames;

    /**
     * Entr&eacute;es du menu principal.
     */
    public static String[] mainMenuItems = {};

    /**
     * Titre affich&eacute; sur l'&eacute;cran d'accueil.
     */
    public static String title;

    /**
     * Sous-titres affich&eacute;s sous le titre.
     */
    public static String[] subtitleLines = {};

    /**
     * Textes des libell&eacute;s des &eacute;crans.
     */
    public static String[] labels;

    /**
     * Lignes du texte d&eacute;filant actuellement affich&eacute;.
     */
    public String[] currentList;

    /**
     * Texte d'information affich&eacute; sous forme de cha&icirc;nes de texte (un par ligne).
     */
    public static String[] infoTexts;

    /**
     * Mentions l&eacute;gales, une ligne par entr&eacute;e.
     */
    public static String[] legalTexts = {
        "Nimbus Games", "©2007 Nimbus Games. ", "All rights reserved. ", "'Nimbus' and the ", "Nimbus logo are ", "trademarks of Nimbus ", "Games. Terms of ", "Use at www.nimbus.example.",
        "©2007 The ", "Harbor Studios ", "Software ", "Company Limited ", "('Harbor Studios').", " All rights reserved. ", "'Harbor Studios'®is ", "a registered ", "trademark owned ", "by Harbor Studios. ", "'Race Driver'(TM), ", "'Race Driver: Grid'(TM),",
        " 'Grid'(TM) and the ", "Harbor Studios logo are ", "trademarks of ", "Harbor Studios. ", "'Aston Martin Racing' ", "is a trade mark ", "used under license ", "from Aston Martin ", "Lagonda Limited'. ",
        "'Trademarks, design ", "patents and copyright ", "are used with the ", "approval of the ", "owner Audi AG'. ", "'BF Goodrich®Tires ", "Trademarks are used ", "under license from ", "Michelin Group of ", "Companies'. ",
        "'CASTROL and the ", "CASTROL logo are ", "trade marks of ", "Castrol Limited, ", "used under licence'. ", "'CHAMPION, FERODO ", "and MOOG are ", "trademarks and are ", "reproduced with the ", "permission of the ", "Federal-Mogul ", "Corporation'. ",
        "'Ford Oval and ", "nameplates are ", "registered trademarks ", "owned and ", "licensed by Ford ", "Motor Company. ", "Manufactured by ", "Harbor Studios. ", "www.ford.com'. ",
        "'Honda Official ", "Licensed Product'. ", "'Manufactured under ", "license from NISSAN ", "MOTOR CO., LTD'.",
        " 'RECARO is used ", "by way of license ", "received from RECARO ", "GmbH & Co. KG, ", "Kirchheim/Teck, ", "Federal republic ", "Germany'.",
        " 'Saleen®S7R(TM),", " all its vehicle ", "model names and ", "their designs are ", "registered trademarks ", "of Saleen, Inc.", " used under license ", "to The Harbor Studios ", "Software Company'. ",
        "All other copyrights ", "or trademarks are ", "the property of ", "their respective ", "owners and are ", "being used under ", "license. ", "This game is ",
        "NOT licensed by ", "or associated with ", "the FIA or any ", "related company.", " Unauthorized copying,", " adaptation, rental, ", "lending, re-sale,", " arcade use, charging",
        " for use, broadcast, ", "cable transmission, ", "public performance,", " distribution or ", "extraction of this ", "product or any ", "trademark or ", "copyright work that ",
        "forms part of this ", "product is prohibited.", " Developed and ", "published by Nimbus ", "Games under license ", "from Harbor Studios."
    };

    /**
     * Texte d'avertissement affich&eacute; sous forme de cha&icirc;nes de texte (un par ligne).
     */
    public static String[] warningTexts;

    /**
     * Texte du message affich&eacute; sous forme de cha&icirc;nes de texte (un par ligne).
     */
    public static String[] messageTexts;

    /**
     * Premi&egrave;re ligne visible du texte d&eacute;filant.
     */
    int scrollPos;

    /* ------------------------------------------------------------------------------------------
       Texte d&eacute;filant
       ------------------------------------------------------------------------------------------ */

    /**
     * D&eacute;calages horizontaux pour les marquees de texte.
     */
    public int[] textOffsets;

    /**
     * Texte affich&eacute; dans les marquees.
     */
    public String[] marqueeTexts;

    /**
     * Positions, puis largeurs de zone, des marquees de texte.
     */
    public int[] marqueeX, marqueeY, marqueeWidths;

    /**
     * Police courante utilis&eacute;e pour le rendu des marquees.
     */
    public Font marqueeFont;

    /**
     * Couleur courante utilis&eacute;e pour le rendu des marquees.
     */
    public int marqueeColor;

    /**
     * Point d'ancrage courant pour le rendu des marquees.
     */
    int marqueeAnchor;

    /* ------------------------------------------------------------------------------------------
       M&eacute;thodes
       ------------------------------------------------------------------------------------------ */

    /**
     * Initialise les dimensions, les polices et le tampon de rendu.
     */
    MenuScreen(GameMidlet app, int screenWidth, int screenHeight) {
        this.app = app;
        // The (short) casts truncate dimensions above 32767.
        this.screenWidth = (short) screenWidth;
        this.screenHeight = (short) screenHeight;
        this.centerX = this.screenWidth / 2;
        smallFont = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontHeight = smallFont.getHeight();
        largeFont = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // Layout values throughout this class are scaled from a 240x320 reference screen. Here 25
        // pixels at a height of 320 gives 50 at a height of 640.
        bottomMargin = 25 * this.screenHeight / 320;
        // This check is always true in a new instance; the buffer is created once here and reused
        // by every screen of this class.
        if (buffer == null) {
            buffer = Image.createImage(this.screenWidth, this.screenHeight);
            bufferGraphics = buffer.getGraphics();
        }
    }

    /**
     * Traite les entr&eacute;es de touches pour le menu principal.
     *
     * @param key Code de touche re&ccedil;u.
     */
    final void handleKey(int key) {

        // Initialise la navigation au premier passage.
        if (GameMidlet.screenCounter == 0) {
            GameMidlet.screenCounter++;
            scrollOffset = 0;
            if (options == null) {
                options = mainMenuItems;
                dirty = true;
            }
        }

        // G&egrave;re l'entr&eacute;e de la touche lorsque le message de confirmation est visible.
        if (showingInfo == true) {
            switch (key) {
                case -7:
                    showingInfo = false;
                    break;
                case -6:
                case -5:
                    GameMidlet.quitRequested = true;
                    return;
                default:
                    break;
            }
            return;
        }

        switch (key) {
            case -6:
            case -5:

                // Ex&eacute;cute l'option s&eacute;lectionn&eacute;e.
                switch (selected) {
                    case 0:
                        currentList = messageTexts;
                        GameMidlet.setScreen(5);
                        dirty = true;
                        scrollPos = 0;
                        break;

                    case 1:
                        GameMidlet.setScreen(2);
                        GameMidlet.setSubScreen(201);
                        break;

                    case 2:
                        currentList = infoTexts;
                        GameMidlet.setScreen(5);
                        dirty = true;
                        scrollPos = 0;
                        break;

                    // &Eacute;cran des informations l&eacute;gales.
                    case 3:
                        currentList = legalTexts;
                        GameMidlet.setScreen(12);
                        scrollPos = 0;
                        dirty = true;
                        break;

                    // The two conditions together cover upsellUrl being set whatever demoUrl is;
                    // the else branch covers upsellUrl being null.
                    case 4:
                        if ((GameMidlet.upsellUrl != null && GameMidlet.demoUrl == null) || (GameMidlet.demoUrl != null && GameMidlet.upsellUrl != null)) {
                            currentList = warningTexts;
                            GameMidlet.setScreen(13);
                            dirty = true;
                            scrollPos = 0;
                            break;
                        } else if ((GameMidlet.demoUrl != null && GameMidlet.upsellUrl == null) || (GameMidlet.demoUrl == null && GameMidlet.upsellUrl == null)) {
                            if (GameMidlet.demoUrl != null) {
                                // demoSupport and demoMode must be non-null whenever demoUrl is
                                // set, since equals is called on them directly.
                                if (GameMidlet.demoSupport.equals("2") && GameMidlet.demoMode.equals("2")) {
                                    showingInfo = true;
                                } else {
                                    currentList = messageTexts;
                                    GameMidlet.setScreen(14);
                                    dirty = true;
                                    scrollPos = 0;
                                }
                            } else {
                                showingInfo = true;
                            }
                        }
                        break;

                    case 5:
                        if (GameMidlet.demoUrl != null && GameMidlet.upsellUrl == null) {
                            currentList = messageTexts;
                            GameMidlet.setScreen(14);
                            dirty = true;
                            scrollPos = 0;
                            break;
                        } else if (GameMidlet.demoUrl != null) {
                            if (GameMidlet.demoSupport.equals("2") && GameMidlet.demoMode.equals("2")) {
                                showingInfo = true;
                            } else {
                                currentList = messageTexts;
                                GameMidlet.setScreen(14);
                                dirty = true;
                                scrollPos = 0;
                            }
                        } else {
                            showingInfo = true;
                        }
                        break;

                    case 6:
                        if ((GameMidlet.demoUrl != null && GameMidlet.upsellUrl == null) || (GameMidlet.demoUrl != null && GameMidlet.upsellUrl != null)) {
                            currentList = messageTexts;
                            GameMidlet.setScreen(14);
                            dirty = true;
                            scrollPos = 0;
                            break;
                        } else if (GameMidlet.demoUrl != null) {
                            if (GameMidlet.demoSupport.equals("2") && GameMidlet.demoMode.equals("2")) {
                                showingInfo = true;
                            } else {
                                currentList = messageTexts;
                                GameMidlet.setScreen(14);
                                dirty = true;
                                scrollPos = 0;
                            }
                        } else {
                            showingInfo = true;
                        }
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
        handleNavigation(key);
    }

    /**
     * Rend l'&eacute;cran d'accueil.
     *
     * @param g Contexte graphique dans lequel les &eacute;l&eacute;ments du menu sont affich&eacute;s.
     */
    final void paintMenu(Graphics g) {

        int i;

        // Au premier passage, choisit l'option s&eacute;lectionn&eacute;e par d&eacute;faut.
        if (GameMidlet.screenCounter == 0) {
            scrollOffset = 0;
            if (options == null) {
                options = mainMenuItems;
                dirty = true;
            }
            i = 0;
            if (!GameMidlet.demoMode.equals("1") || GameMidlet.demoUrl == null) {
                i = 1;
            }
            selected = i != 0 ? 1 : 0;
        }

        // Rend l'image du fond du menu.
        paintCached(g);
        g.setColor(0xffae29);
        g.setFont(largeFont);
        g.setColor(0xffae29);

        if (GameMidlet.demoUrl != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xffae29);
            g.drawString(title, screenWidth / 2, screenHeight / 2 - 30 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
            Font o = g.getFont();
            g.drawString(subtitleLines[0], screenWidth / 2, screenHeight / 2 - 30 * screenHeight / 320 + o.getHeight() + 2, Graphics.TOP | Graphics.HCENTER);
            g.drawString(subtitleLines[1], screenWidth / 2, screenHeight / 2 - 30 * screenHeight / 320 + o.getHeight() * 2 + 2, Graphics.TOP | Graphics.HCENTER);
        }

        // Dessine l'option courante, avec le d&eacute;filement horizontal &eacute;ventuel.
        if (scrollOffset == 0) {
            if (showingInfo == false) {
                g.drawString(options[selected], screenWidth / 2, 263 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            if (scrollOffset > 0) {
                scrollOffset -= 5;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                    g.drawString(options[selected], screenWidth / 2, 263 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
                if (selected == 0) {
                    g.drawString(options[options.length - 1], scrollOffset - 30, 263 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString(options[selected - 1], scrollOffset - 30, 263 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
                }
            } else if (scrollOffset < 0) {
                scrollOffset += 5;
                if (scrollOffset > -25) {
                    scrollOffset = 0;
                    g.drawString(options[selected], screenWidth / 2, 263 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
                if (selected == (options.length - 1)) {
                    g.drawString(options[0], ((screenWidth / 2) + 30) * 2 + scrollOffset, 263 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString(options[selected + 1], ((screenWidth / 2) + 30) * 2 + scrollOffset, 263 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
                }
            }
            g.drawString(options[selected], screenWidth / 2 + 30 + scrollOffset, 263 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        // Rend le petit triangle dans le coin inf&eacute;rieur gauche.
        if (showingInfo == false) {
            g.setColor(0xff0000);
            for (int k = 0; k < 6; k++) {
                g.drawLine(0, screenHeight - k, k, screenHeight - 1);
            }
        }

        // Rend le message de confirmation.
        if (showingInfo == true) {
            Font o = g.getFont();
            int j = o.getHeight();
            g.setColor(0xffae29);
            g.fillRect(0, (screenHeight / 2) - j, screenWidth, j);
            g.setColor(0xffffff);

            if (GameMidlet.demoUrl != null) {
                g.drawString(labels[17], 2, (screenHeight / 2) - j, Graphics.TOP | Graphics.LEFT);
                g.setColor(0x000000);
                g.setColor(0xffae29);
                g.drawString(GameMidlet.menuLabels[9], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(GameMidlet.menuLabels[8], screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            }
            g.drawString(labels[13], 2, (screenHeight / 2) - j, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x000000);
            g.setColor(0xffae29);
            g.drawString(GameMidlet.menuLabels[3], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(GameMidlet.menuLabels[5], screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Traite les touches des deux &eacute;crans de s&eacute;lection, y compris la bo&icirc;te de dialogue.
     *
     * @param key Code de touche re&ccedil;u.
     */
    final void handleSelectionKey(int key) {
        switch (GameMidlet.subScreen) {
            case 201:
                switch (GameMidlet.subState) {

                    // Premi&egrave;re liste.
                    case 20111:
                        // Une r&eacute;ponse a &eacute;t&eacute; donn&eacute;e dans la bo&icirc;te de dialogue.
                        if (dialogEvent(key) > -1) {
                            dialogResult = -2;
                            return;
                        }

                        if (dialogOpen == false) {
                            switch (key) {
                                case -7:
                                    GameMidlet.setScreen(10);
                                    options = null;
                                    highlightTimers = null;
                                    return;

                                case -6:
                                case -5:
                                    // Bit n of unlockMask means item n is unlocked. A selected
                                    // index of 31 would hit the sign bit and make the > 0 test
                                    // false.
                                    if ((unlockMask & (1 << selected)) > 0) {
                                        GameMidlet.subState = 20120;
                                        highlightTimers = null;
                                        // chosenIndex is stored 1-based; the race start subtracts
                                        // 1 for trackNames and uses it as is for trackIndex.
                                        chosenIndex = selected + 1;
                                        return;
                                    }
                                    showDialog(new String[]{labels[15], labels[1]}, new String[]{labels[2]}, smallFont);
                                    return;

                                // Les autres touches g&egrave;rent la navigation.
                                default:
                                    handleNavigation(key);
                                    return;
                            }
                        }
                        return;

                    // Seconde liste.
                    case 20121:
                        if (dialogEvent(key) > -1) {
                            dialogResult = -2;
                            return;
                        }

                        if (dialogOpen) {
                            return;
                        }
                        switch (key) {
                            case -7:
                                GameMidlet.subState = 20110;
                                highlightTimers = null;
                                return;

                            case -6:
                            case -5:
                                // Lance la course avec les choix retenus.
                                if ((upgradeMask & (1 << selected)) > 0) {
                                    GameMidlet.setScreen(7);
                                    GameMidlet.screenCounter = 2;
                                    GameMidlet.levelName = trackNames[chosenIndex - 1];
                                    GameMidlet.carConfigName = carConfigNames[selected];
                                    trackIndex = chosenIndex;
                                    setSoftKeys(" ", " ");
                                    // The soft keys are blanked before the state change, then
                                    // nulled so that later paints draw no labels until new ones
                                    // are set.
                                    GameMidlet.setState(GameMidlet.STATE_LOADING, (byte) 0);
                                    softKeyLeft = null;
                                    softKeyRight = null;
                                    return;
                                }
                                showDialog(new String[]{labels[0], labels[1]}, new String[]{labels[2]}, smallFont);
                                return;

                            // Les autres touches g&egrave;rent la navigation.
                            default:
                                handleNavigation(key);
                                return;
                        }

                    default:
                        GameMidlet.subState = 20110;
                        return;
                }

            default:
                break;
        }
    }

    /**
     * G&egrave;re les touches des &eacute;crans de texte d&eacute;filant.
     *
     * @param key Code de touche re&ccedil;u.
     */
    public final void handleCommand(int key) {
        switch (key) {

            // Soft-key droite : ferme le message ou revient au menu.
            case -7:
                if (showingInfo == true) {
                    showingInfo = false;
                    return;
                }
                GameMidlet.setScreen(10);
                dirty = true;
                return;

            // Soft-key gauche ou s&eacute;lection.
            case -6:
            case -5:
                if (GameMidlet.screen == 14) {
                    if (showingInfo == true) {
                        GameMidlet.quitRequested = true;
                        return;
                    }
                    showingInfo = true;
                }
                break;

            // D&eacute;filement vers le bas.
            case -2:
                if (showingInfo == false) {
                    scrollPos++;
                    // At most four lines are visible. The scroll position stops so that the last
                    // line stays on screen; a list shorter than four lines never scrolls.
                    if ((scrollPos + 4) > currentList.length) {
                        scrollPos--;
                        return;
                    }
                }
                break;

            // D&eacute;filement vers le haut.
            case -1:
                if (showingInfo == false) {
                    scrollPos--;
                    if (scrollPos < 0) {
                        scrollPos = 0;
                        return;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * G&egrave;re le rendu des &eacute;crans de s&eacute;lection.
     *
     * @param g Contexte graphique.
     */
    final void paintSelection(Graphics g) {

        // Charge les images g&eacute;n&eacute;riques depuis le fichier JAR si n&eacute;cessaire.
        if (images[lockIndex] == null) {
            // Loading the image at lockIndex stands in for all of indices 1..3. A failed load
            // leaves a slot null, and later drawImage or getWidth calls on it will throw.
            for (int i = lockIndex; i <= stripIndex; i++) {
                try {
                    images[i] = Image.createImage("/" + i + ".png");
                } catch (Exception e) {}
            }
        }

        switch (GameMidlet.subScreen) {
            case 201:
                switch (GameMidlet.subState) {

                    // Pr&eacute;pare la premi&egrave;re liste.
                    case 20110:
                        loadProgress();
                        GameMidlet.subState++;
                        setSoftKeys(GameMidlet.menuLabels[6], GameMidlet.menuLabels[1]);
                        options = new String[trackTitles.length];
                        dirty = true;
                        dialogResult = -2;
                        break;

                    case 20111:
                        break;

                    // Pr&eacute;pare la seconde liste.
                    case 20120:
                        GameMidlet.subState++;
                        setSoftKeys(GameMidlet.menuLabels[6], GameMidlet.menuLabels[1]);
                        options = carNames;
                        dirty = true;
                        // Continue avec le rendu de la seconde liste.

                    case 20121:
                        paintStats(g);
                        paintDialog(g);
                        return;

                    default:
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        GameMidlet.subState = 20110;
                        return;
                }

                paintTrackSelect(g);
                paintDialog(g);
                return;

            default:
                GameMidlet.subScreen = 201;
                return;
        }
    }

    /**
     * D&eacute;finit le contenu des labels des soft-keys.
     *
     * @param leftKey Texte de la soft-key gauche.
     * @param rightKey Texte de la soft-key droite.
     */
    final void setSoftKeys(String leftKey, String rightKey) {
        softKeyLeft = leftKey;
        softKeyRight = rightKey;
        selected = 0;
    }

    /**
     * Rend la barre des soft-keys en bas de l'&eacute;cran.
     *
     * @param g Contexte graphique dans lequel les soft-keys sont affich&eacute;es.
     */
    final void paintSoftKeys(Graphics g) {
        int i = screenWidth;
        int k = screenHeight - 11;
        for (int l = 0; l < 11; l++) {
            g.setColor(blendColor(0x404142, 0x0, l * 5));
            g.drawLine(0, k + l, i, k + l);
        }

        // Rend le contenu des soft-keys.
        g.setColor(0xffae29);
        g.setFont(smallFont);
        if (softKeyLeft != null && softKeyLeft.length() > 0) {
            g.drawString(softKeyLeft, centerX - (115 * screenWidth / 240), screenHeight - 3, Graphics.BASELINE | Graphics.LEFT);
        }
        if (softKeyRight != null && softKeyRight.length() > 0) {
            g.drawString(softKeyRight, screenWidth - (5 * screenWidth / 240), screenHeight - 3, Graphics.BASELINE | Graphics.RIGHT);
        }
    }

    /**
     * D&eacute;place la s&eacute;lection avec les touches gauche et droite.
     *
     * @param key Code de touche re&ccedil;u.
     */
    final void handleNavigation(int key) {

        int i = 0;

        switch (key) {

            // S&eacute;lection suivante.
            case -4:
            case 54:
                // Navigation wraps in both directions. An empty options array makes the modulo
                // throw ArithmeticException.
                selected = (selected + 1) % options.length;

                // Saute la premi&egrave;re option lorsqu'elle n'est pas disponible.
                if ((GameMidlet.state == 2) && (GameMidlet.screen == 10)) {
                    if (!GameMidlet.demoMode.equals("1") || GameMidlet.demoUrl == null) {
                        i = 1;
                    }
                    if ((i != 0) && (selected == 0)) {
                        selected = 1;
                    }
                }

                scrollOffset = 0;
                triggerHighlight();

                // Met &agrave; jour le nom d&eacute;filant de la seconde liste.
                if (GameMidlet.subState == 20121) {
                    // The last marquee slot holds the item name (see paintStats). Its offset is
                    // reset so the new name scrolls in from the right; moving left does not reset
                    // it.
                    marqueeTexts[marqueeTexts.length - 1] = carNames[selected];
                    textOffsets[marqueeTexts.length - 1] = marqueeWidths[marqueeTexts.length - 1];
                }
                // -20 gives the description a short pause before it starts scrolling up.
                scrollTick = -20;
                return;

            // S&eacute;lection pr&eacute;c&eacute;dente.
            case -3:
            case 52:
                selected = (selected - 1 + options.length) % options.length;

                // Saute la premi&egrave;re option lorsqu'elle n'est pas disponible.
                if ((GameMidlet.state == 2) && (GameMidlet.screen == 10)) {
                    if (!GameMidlet.demoMode.equals("1") || GameMidlet.demoUrl == null) {
                        i = 1;
                    }
                    if ((i != 0) && (selected == 0)) {
                        selected = options.length - 1;
                    }
                }

                scrollOffset = 0;
                triggerHighlight();

                // Met &agrave; jour le nom d&eacute;filant de la seconde liste.
                if (GameMidlet.subState == 20121) {
                    marqueeTexts[marqueeTexts.length - 1] = carNames[selected];
                }
                scrollTick = -20;
                break;

            default:
                break;
        }
    }

    /**
     * Red&eacute;marre l'animation de surbrillance de la case s&eacute;lectionn&eacute;e.
     */
    private void triggerHighlight() {
        if (highlightTimers != null) {
            highlightTimers[selected] = 50;
        }
    }

    /**
     * Dessine un bouton arrondi avec les deux moiti&eacute;s de l'image de bouton aux extr&eacute;mit&eacute;s.
     *
     * @param g Contexte du canevas.
     * @param x Emplacement de d&eacute;part du bouton (coordonn&eacute;e x).
     * @param y Emplacement de d&eacute;part du bouton (coordonn&eacute;e y).
     * @param w Largeur du bouton.
     * @param h Hauteur du bouton.
     */
    final void paintButton(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x313131);
        g.fillRoundRect(x, y, w, h, 8, 8);
        int halfWidth = this.images[headerIndex].getWidth() / 2;
        int height = this.images[headerIndex].getHeight();
        g.setClip(x + (5 * screenWidth / 240), y + (2 * screenHeight / 320), halfWidth, height);
        g.drawImage(this.images[headerIndex], x + (5 * screenWidth / 240), y + (2 * screenHeight / 320), Graphics.TOP | Graphics.LEFT);
        g.setClip(x + w - (5 * screenWidth / 240) - halfWidth, y + (2 * screenHeight / 320), halfWidth, height);
        g.drawImage(this.images[headerIndex], x + w - (5 * screenWidth / 240) - halfWidth * 2, y + (2 * screenHeight / 320), Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Dessine la rang&eacute;e de cases de s&eacute;lection, avec une surbrillance qui s'estompe
     * sur les cases r&eacute;cemment quitt&eacute;es.
     *
     * @param g Contexte du canevas.
     * @param x Emplacement de d&eacute;part de la premi&egrave;re case (coordonn&eacute;e x).
     * @param y Emplacement de d&eacute;part des cases (coordonn&eacute;e y).
     * @param w Largeur de chaque case.
     * @param h Hauteur de chaque case.
     * @param offset Espace horizontal entre deux cases.
     * @param slots Nombre de cases &agrave; afficher.
     * @param selectedRow Case s&eacute;lectionn&eacute;e.
     */
    final void paintSlotRow(Graphics g, int x, int y, int w, int h, int offset, int slots, int selectedRow) {

        // Au premier passage, met en surbrillance la premi&egrave;re case.
        if (highlightTimers == null) {
            // The timers are sized from options at the first draw of the row and are reset to null
            // whenever the list changes, so a new list gets a new array of the right length.
            // triggerHighlight does nothing while the array is null.
            highlightTimers = new int[options.length];
            highlightTimers[0] = 50;
        }

        // Pr&eacute;calcule les couleurs interm&eacute;diaires.
        if (gradientCache == null) {
            // There are 50 blend steps, 0..49, matching the timer start value of 50. A timer is
            // decremented before it is used as an index, so it reads entries 49 down to 0 and
            // never reaches index 50.
            gradientCache = new int[50][4];
            for (int i = 0; i < 50; i++) {
                gradientCache[i] = new int[] {blendColor(topColors[0], bottomColors[0], i), blendColor(topColors[1], bottomColors[1], i),
                    blendColor(topColors[2], bottomColors[2], i), blendColor(topColors[3], bottomColors[3], i)};
            }
        }

        for (int i = 0; i < slots; i++) {
            // The selected slot is always drawn fully red. A slot the selection has just left
            // fades from red toward grey over 50 frames.
            if (selectedRow == i) {
                paintStripes(g, bottomColors, x + (i * (w + offset)), y, w, h);
            } else if (highlightTimers[i] > 0) {
                // La surbrillance s'estompe.
                highlightTimers[i]--;
                paintStripes(g, gradientCache[highlightTimers[i]], x + (i * (w + offset)), y, w, h);
            } else {
                paintStripes(g, topColors, x + (i * (w + offset)), y, w, h);
            }
        }
    }

    /**
     * Dessine une case en deux moiti&eacute;s, chacune avec un bord et un int&eacute;rieur.
     *
     * @param g Contexte du canevas.
     * @param color Couleurs : bord haut, bord bas, int&eacute;rieur haut, int&eacute;rieur bas.
     * @param x Point de d&eacute;part du rectangle (coordonn&eacute;e x).
     * @param y Point de d&eacute;part du rectangle (coordonn&eacute;e y).
     * @param w Largeur de la zone &agrave; afficher.
     * @param h Hauteur de la zone &agrave; afficher.
     */
    final void paintStripes(Graphics g, int[] color, int x, int y, int w, int h) {

        // Bords.
        g.setColor(color[0]);
        g.fillRect(x, y, w, h / 2);
        g.setColor(color[1]);
        g.fillRect(x, y + (h / 2), w, h / 2);

        // Int&eacute;rieur.
        g.setColor(color[2]);
        g.fillRect(x + 1, y + 1, w - 2, (h / 2) - 1);
        g.setColor(color[3]);
        g.fillRect(x + 1, y + (h / 2), w - 2, (h / 2) - 1);
    }

    /**
     * Rend l'&eacute;cran de texte d&eacute;filant.
     *
     * @param g Contexte graphique.
     * @param title Titre de l'en-t&ecirc;te.
     */
    public final void paintInfo(Graphics g, String title) {

        int i = 3 * screenWidth / 240;
        int j = headerHeight + 5 * screenHeight / 320;
        int k = screenWidth;
        int l = 250 * screenHeight / 320;

        if (dirty == true) {
            clearMarquee();
            dirty = false;
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            bufferGraphics.setColor(0x0);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
            paintHeader(title);
            paintPanel(bufferGraphics, i, j, k, l, 0, false);
            g.setColor(0x313131);
            // This draws on the screen, not into the buffer, and the next frame's buffer blit
            // covers it.
            g.fillRoundRect(i + (5 * screenWidth / 240), j + (5 * screenHeight / 320), k - (15 * screenWidth / 240), l - 5, 8, 8);
            paintPanel(bufferGraphics, i, j, k, l, 0, true);
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);

            // Choisit les libell&eacute;s des soft-keys selon l'&eacute;cran.
            if ((GameMidlet.screen == 14 && GameMidlet.demoUrl != null && GameMidlet.demoSupport.equals("2") && GameMidlet.demoMode.equals("2")) || (GameMidlet.screen == 13 && GameMidlet.upsellUrl != null && GameMidlet.upgradeSupported.equals("2") && GameMidlet.upsellFlag.equals("2"))) {
                softKeyLeft = GameMidlet.menuLabels[9];
                softKeyRight = GameMidlet.menuLabels[2];
            } else {
                softKeyLeft = " ";
                softKeyRight = GameMidlet.menuLabels[1];
            }
            if (GameMidlet.screen == 14 && GameMidlet.demoUrl != null && GameMidlet.demoSupport.equals("1") && GameMidlet.demoMode.equals("1")) {
                softKeyLeft = GameMidlet.menuLabels[8];
                softKeyRight = GameMidlet.menuLabels[2];
            }
            paintSoftKeys(bufferGraphics);
        } else {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (!showingInfo) {

                // Rend les quatre lignes visibles.
                g.setColor(0xffffff);
                for (int i2 = 0; i2 < 4; i2++) {
                    // Indices past the end of the list are skipped, so short lists leave blank
                    // rows.
                    if (i2 + scrollPos < currentList.length) {
                        g.setFont(smallFont);
                        g.drawString(currentList[i2 + scrollPos], i + 7, j + 22 + i2 * (fontHeight + 4), 0);
                    }
                }

                // Rend les fl&egrave;ches de d&eacute;filement.
                i = screenWidth / 2 - 7;
                k = l - 5;
                j = headerHeight + (5 * screenHeight / 320) + 5;
                if (scrollPos + 4 < currentList.length) {
                    for (int k2 = 0; k2 < 6; k2++) {
                        g.drawLine(i + 5 + k2, k + 10 + k2, i + 15 - k2, k + 10 + k2);
                    }
                }

                if (scrollPos > 0) {
                    for (int l2 = 0; l2 < 6; l2++) {
                        g.drawLine(i + 5 + l2, j + 10 - l2, i + 15 - l2, j + 10 - l2);
                    }
                }
            }
            if (showingInfo == true) {
                Font o = g.getFont();
                int i2 = o.getHeight();
                g.setColor(0x0);
                g.fillRect(0, screenHeight - i2, screenWidth, i2);
                g.setColor(0xffffff);
                g.drawString(labels[13], 10, (screenHeight / 2) - i2, Graphics.TOP | Graphics.LEFT);
                g.setColor(0x000000);
                g.setColor(0xffae29);
                g.drawString(GameMidlet.menuLabels[3], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(GameMidlet.menuLabels[5], screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    /**
     * Dessine un panneau &agrave; fond d&eacute;grad&eacute; vertical par bandes de deux pixels,
     * avec en option un int&eacute;rieur arrondi rempli.
     *
     * @param g Contexte du canevas.
     * @param x Emplacement de d&eacute;part du panneau (coordonn&eacute;e x).
     * @param y Emplacement de d&eacute;part du panneau (coordonn&eacute;e y).
     * @param width Largeur du panneau.
     * @param height Hauteur du panneau.
     * @param corner D&eacute;calage vertical suppl&eacute;mentaire de l'int&eacute;rieur.
     * @param fill Indicateur pour remplir l'int&eacute;rieur du panneau.
     */
    final void paintPanel(Graphics g, int x, int y, int width, int height, int corner, boolean fill) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int[] colors = {0x7a7b7e, 0xd6d7d9, 0x333333};
        int i = 5 * screenWidth / 240;
        // The gradient advances one percent for every two-pixel column, so the blend reaches 100%
        // at a width of about 200 pixels and stays there on wider panels.
        for (int j = 1; j < width; j += 2) {
            g.setColor(blendColor(colors[0], colors[1], Math.min(j / 2, 100)));
            for (int k = 0; k < 2; k++) {
                g.drawLine(j + k + x, y, j + k + x, height + y);
            }
        }
        if (fill == true) {
            g.setColor(colors[2]);
            g.fillRoundRect(i + x, i + corner + y, width - (i * 3), height - (i * 2) - corner, 8, 8);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * M&eacute;lange deux couleurs.
     *
     * @param from Couleur de d&eacute;part.
     * @param to Couleur de fin.
     * @param step Proportion de la couleur de fin, de 0 &agrave; 100.
     * @return Couleur m&eacute;lang&eacute;e.
     */
    final int blendColor(int from, int to, int step) {

        // M&eacute;lange les rouges.
        int r = ((((((from >> 16) & 0xff) * (100 - step)) + (((to >> 16) & 0xff) * step)) / 100) << 16);

        // M&eacute;lange les verts.
        int g = ((((((from >> 8) & 0xff) * (100 - step)) + (((to >> 8) & 0xff) * step)) / 100) << 8);

        // M&eacute;lange les bleus.
        int b = (((from & 0xff) * (100 - step)) + ((to & 0xff) * step)) / 100;

        return r | g | b;
    }

    /* ------------------------------------------------------------------------------------------
       M&eacute;thodes de rendu de l'&eacute;cran principal
       ------------------------------------------------------------------------------------------ */

    /**
     * Rend le fond du menu. Lorsque le cache est invalide, l'image de fond est recharg&eacute;e,
     * dessin&eacute;e dans le tampon puis lib&eacute;r&eacute;e.
     *
     * @param g Contexte graphique o&ugrave; les &eacute;l&eacute;ments sont affich&eacute;s.
     */
    final void paintCached(Graphics g) {
        if (dirty == true) {
            clearMarquee();

            // Lib&egrave;re les autres images.
            for (int i = lockIndex; i <= stripIndex; i++) {
                images[i] = null;
            }
            dirty = false;
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);

            // Rend l'image du fond.
            try {
                images[backgroundIndex] = Image.createImage("/" + backgroundIndex + ".png");
            } catch (Exception e) {}
            // If the load failed, drawImage receives null and throws.
            bufferGraphics.drawImage(images[backgroundIndex], 0, 0, Graphics.TOP | Graphics.LEFT);

            // Lib&egrave;re la m&eacute;moire.
            images[backgroundIndex] = null;
        }

        // Rend le cache image dans l'affichage principal.
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Rend l'&eacute;cran de la premi&egrave;re liste de s&eacute;lection.
     *
     * @param g Contexte graphique dans lequel les &eacute;l&eacute;ments sont affich&eacute;s.
     */
    final void paintTrackSelect(Graphics g) {

        // Initialise les variables.
        int k = (5 * screenWidth / 240);
        int l = headerHeight + 5 * screenHeight / 320;
        int i = screenWidth;
        // The panel height depends on the image strip, so paintSelection must have loaded it
        // before this runs.
        int j = images[stripIndex].getHeight() + (45 * screenHeight / 320);
        int m = screenHeight - (l + j + 5 * screenHeight / 320 + bottomMargin);

        if (dirty == true) {
            clearMarquee();

            dirty = false;
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            bufferGraphics.setColor(0x000000);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);

            paintHeader(labels[3]);

            paintPanel(bufferGraphics, k, l, i, j, 0, false);
            paintButton(bufferGraphics, k + (5 * screenWidth / 240), l + (5 * screenHeight / 320), i - (15 * screenWidth / 240), 29 * screenHeight / 320);

            int margins = l + (j + (5 * screenHeight / 320));

            paintPanel(bufferGraphics, k, margins, i, m, 0, true);

            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);

            paintSoftKeys(bufferGraphics);

            scrollTick = -20;
        } else {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

            // Rend le titre de l'&eacute;l&eacute;ment s&eacute;lectionn&eacute;.
            g.setColor(0x263d35);
            g.setFont(smallFont);
            drawTextBlock(52, l + 20, trackTitles[selected], g, 75, 40, Graphics.TOP | Graphics.LEFT);

            // Rend la rang&eacute;e des cases.
            paintSlotRow(g, screenWidth / 2 - (12 * screenWidth / 240 * options.length / 2), l + 10 * screenHeight / 320, 9 * screenWidth / 240,
                    17 * screenHeight / 320, 2, options.length, selected);
            g.setClip(0, 0, screenWidth, screenHeight);

            // Rend la description d&eacute;filante.
            g.setColor(0xFFFFFF);
            g.setFont(smallFont);
            drawScrollingText(k + (10 * screenWidth / 240), l + j + 6, trackDetails[selected], g, i - (20 * screenWidth / 240), m - (15 * screenHeight / 320), Graphics.TOP | Graphics.LEFT);

            // Rend l'image de l'&eacute;l&eacute;ment s&eacute;lectionn&eacute; (une des six vues de la bande).
            int frameWidth = images[stripIndex].getWidth() / 6;
            int iconX = 10 * screenWidth / 240;
            int iconY = headerHeight + images[headerIndex].getHeight() + 20 * screenHeight / 320;
            g.setClip(iconX, iconY, frameWidth, images[stripIndex].getHeight());
            g.drawImage(images[stripIndex], iconX - (frameWidth * selected), iconY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);

            // V&eacute;rifie si l'&eacute;l&eacute;ment est verrouill&eacute;.
            if ((unlockMask & (1 << selected)) == 0) {
                g.drawImage(images[lockIndex], 20 * screenWidth / 240, 130 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Rend l'&eacute;cran de la seconde liste avec ses barres de statistiques.
     *
     * @param g Contexte graphique.
     */
    final void paintStats(Graphics g) {

        // Initialise les variables.
        int i = 5 * screenWidth / 240;
        int k;
        int l = 215 * screenWidth / 240;
        int m = 8 * screenHeight / 320;
        int n = 8 * screenHeight / 320;

        if (dirty == true) {
            dirty = false;
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);

            // Rend les &eacute;l&eacute;ments fixes dans le tampon.
            paintHeader(labels[16]);
            k = headerHeight + 5 * screenHeight / 320;
            paintPanel(bufferGraphics, i - (5 * screenWidth / 240), k, screenWidth, 39 * screenHeight / 320, 0, false);
            paintButton(bufferGraphics, i, k + 5 * screenHeight / 320, screenWidth - (15 * screenWidth / 240), 29 * screenHeight / 320);
            paintPanel(bufferGraphics, i - (5 * screenWidth / 240), headerHeight + 48 * screenHeight / 320, screenWidth, 39 * screenHeight / 320, 0, false);

            // Panneau des statistiques.
            int barX = 15 * screenWidth / 240;
            int panelY = headerHeight + 76 * screenHeight / 320 + (n * 2);
            paintPanel(bufferGraphics, barX - 15 * screenWidth / 240, panelY, screenWidth, 70, 0, true);

            // Libell&eacute;s des statistiques, puis nom de l'&eacute;l&eacute;ment s&eacute;lectionn&eacute;.
            String[] stats = {labels[4], labels[5], "ACC", carNames[selected]};

            bufferGraphics.setFont(smallFont);
            int[] x = new int[stats.length];
            int[] y = new int[stats.length];
            int[] width = new int[stats.length];

            for (int i2 = 0; i2 < 3; i2++) {
                int rowY = n + headerHeight + 60 * screenHeight / 320 + (i2 * (smallFont.getHeight() + (n * 2))) + 42 * screenHeight / 320;
                rowY += 3;

                // Fond de la barre.
                bufferGraphics.setColor(0x6a6a6a);
                bufferGraphics.fillRect(barX + 2 * screenWidth / 240, rowY + smallFont.getHeight() + (2 * screenHeight / 320) + 2, l - 4, m);

                // Position du libell&eacute; d&eacute;filant.
                x[i2] = barX + 2 * screenWidth / 240;
                y[i2] = rowY - (4 * screenHeight / 320);
                width[i2] = screenWidth - (40 * screenWidth / 240);
                y[i2] += 2;
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);

                // D&eacute;grad&eacute; de la barre.
                for (int k2 = 2; k2 < l - 4 - 1; k2 += 2) {
                    bufferGraphics.setColor(blendColor(0xff6e02, 0xffe300, k2 / 2));
                    for (int k6 = 0; k6 < 2; k6++) {
                        bufferGraphics.drawLine(barX + 1 + k2 + k6, rowY + smallFont.getHeight() + 2, barX + 1 + k2 + k6, rowY + smallFont.getHeight() + (2 * screenHeight / 320) + m);
                    }
                }

                // Bordure de la barre.
                bufferGraphics.setColor(0x828282);
                for (int k2 = 0; k2 < 3; k2++) {
                    bufferGraphics.drawRoundRect(barX + k2, rowY + smallFont.getHeight() + 2, l - k2 * 2, m, 10, 10);
                }
            }

            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            paintSoftKeys(bufferGraphics);

            g.setColor(0xffffff);
            g.setFont(smallFont);
            x[stats.length - 1] = 40 * screenWidth / 240;
            y[stats.length - 1] = headerHeight + 48 * screenHeight / 320 + 4;
            width[stats.length - 1] = screenWidth * 2 / 3;

            // D&eacute;finit les textes d&eacute;filants.
            setMarquee(stats, x, y, width, smallFont, 0xffffff, Graphics.TOP | Graphics.LEFT);
            return;
        }

        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Rend les textes d&eacute;filants.
        paintMarquees(g);
        g.setClip(0, 0, screenWidth, screenHeight);

        // Masque la partie de chaque barre au-del&agrave; de la valeur.
        for (int i2 = 0; i2 < 3; i2++) {
            int v = n + headerHeight + 62 * screenHeight / 320 + (i2 * (smallFont.getHeight() + (n * 2))) + 42 * screenHeight / 320;
            g.setColor(0x6a6a6a);
            v += 3;
            // Each bar is painted full width in the buffer and covered from the value rightward. A
            // value of 100 covers only the 3-pixel tail, and values over 100 start the cover past
            // the bar.
            g.fillRect(i + (12 * screenWidth / 240) + statValues[selected][i2] * (l - 4) / 100, v + smallFont.getHeight() + 2, (100 - statValues[selected][i2]) * (l - 4) / 100 + 3, m - (1 * screenHeight / 320));
        }

        // Rend la rang&eacute;e des cases.
        g.setClip(0, 0, screenWidth, screenHeight);
        k = headerHeight + 15 * screenHeight / 320;
        g.setClip(0, 0, screenWidth, screenHeight);
        paintSlotRow(g, screenWidth / 2 - (12 * screenWidth / 240 * options.length / 2), k, 9 * screenWidth / 240,
                17 * screenHeight / 320, 2, options.length, selected);

        // V&eacute;rifie si l'&eacute;l&eacute;ment est verrouill&eacute;.
        if ((upgradeMask & (1 << selected)) == 0) {
            g.drawImage(images[lockIndex], 10 * screenWidth / 240, headerHeight + 50 * screenHeight / 320, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Rend l'en-t&ecirc;te d&eacute;grad&eacute; et son titre dans le tampon.
     *
     * @param title Titre de l'en-t&ecirc;te.
     */
    private void paintHeader(String title) {
        for (int i = 1; i < screenWidth; i += 2) {
            bufferGraphics.setColor(blendColor(0x7a7b7e, 0xd6d7d9, i / 2));
            for (int i1 = 0; i1 < 2; i1++) {
                bufferGraphics.drawLine(i + i1, 0, i + i1, headerHeight);
            }
        }
        bufferGraphics.setColor(0);
        bufferGraphics.setFont(smallFont);
        bufferGraphics.drawString(title, 5 * screenHeight / 320, 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * G&egrave;re le rendu des r&eacute;sultats de la course.
     *
     * @param g Contexte graphique.
     * @param time Temps obtenu par le joueur, en millisecondes.
     */
    final void paintResults(Graphics g, int time) {
        if (dirty == true) {
            clearMarquee();
            dirty = false;
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            bufferGraphics.setColor(0x0);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);

            // Rend l'en-t&ecirc;te du cadre.
            paintHeader(labels[7]);

            // Initialise les variables.
            int i = 6 * screenWidth / 240;
            int j = headerHeight + 5 * screenHeight / 320;
            j += 2;

            paintPanel(bufferGraphics, 0, j, screenWidth, screenHeight - headerHeight - bottomMargin - 10 * screenHeight / 320, 0, false);

            // Libell&eacute;s des colonnes.
            String tablePosition = labels[6];
            String tableName = labels[8];
            String tableTime = labels[9];

            // Largeurs des colonnes.
            int width = screenWidth - (5 * screenWidth / 240);
            int posWidth = width * 15 / 100;
            int timeWidth = width * 45 / 100;
            int nameWidth = width - posWidth - timeWidth;

            int height = smallFont.getHeight();
            int yPos = height + 2 + 3;
            bufferGraphics.setFont(smallFont);
            int color;
            int pos = 6;
            long[] times = {76000L, 91000L, 63000L, 78000L, 67000L, 53000L};
            int totTimes = times.length;
            boolean flag = false;
            int[] timesList = new int[totTimes];

            // Les temps des adversaires augmentent de 1 &agrave; 6 secondes &agrave; chaque rang.
            timesList[0] = (int) times[trackIndex - 1];
            for (int i1 = 0; i1 < totTimes; i1++) {
                if (i1 != 0) {
                    timesList[i1] = timesList[i1 - 1] + ((RandomUtil.nextInt(5) + 1) * 1000);
                }
            }

            // D&eacute;termine la position du joueur.
            for (int i1 = 0; i1 < totTimes; i1++) {
                if (pos == totTimes && time < timesList[i1]) {
                    pos = i1 + 1;
                }
            }

            // Place le temps du joueur dans le tableau.
            timesList[pos - 1] = time;

            // Coordonn&eacute;es du nom d&eacute;filant du joueur.
            int[] nameMarqueeX = new int[1];
            int[] nameMarqueeY = new int[1];
            int[] nameMarqueeWidth = new int[1];
            int anchor = 0;

            // Une ligne d'en-t&ecirc;te puis une ligne par position.
            for (int i3 = 0; i3 <= totTimes; i3++) {

                // Fond de chaque cellule.
                bufferGraphics.setColor(0x222222);
                bufferGraphics.fillRect(4 * screenWidth / 240, j + (5 * screenHeight / 320) + (i3 * yPos), posWidth, height + 2 + 2);
                bufferGraphics.fillRect(4 * screenWidth / 240 + posWidth + 1, j + (5 * screenHeight / 320) + (i3 * yPos), nameWidth, height + 2 + 2);
                bufferGraphics.fillRect(4 * screenWidth / 240 + posWidth + 1 + nameWidth + 1, j + (5 * screenHeight / 320) + (i3 * yPos), timeWidth, height + 2 + 2);

                if (i3 > 0) {
                    color = 0xffffff;
                    tablePosition = "" + i3;
                    if (pos == i3) {
                        tableName = labels[10];
                        flag = true;
                    } else {
                        tableName = labels[11] + tablePosition;
                    }
                    tableTime = formatTime(timesList[i3 - 1]);
                } else {
                    color = 0x797979;
                }

                // j is lowered by 2 only while the texts of this row are drawn and is restored at
                // the end of the row. This lifts each row's text relative to its cell background.
                j -= 2;

                // La ligne du joueur est en surbrillance et son nom d&eacute;file.
                if (flag) {
                    bufferGraphics.setColor(0xffae29);
                    flag = false;
                    nameMarqueeY[0] = j + (i3 + 1) * yPos - 1 - (yPos / 2);
                    nameMarqueeWidth[0] = nameWidth;
                    if (smallFont.stringWidth(tableName) > nameWidth) {
                        anchor = Graphics.TOP | Graphics.LEFT;
                        nameMarqueeX[0] = i + posWidth + 1;
                    } else {
                        anchor = Graphics.TOP | Graphics.HCENTER;
                        nameMarqueeX[0] = i + posWidth + 1 + (nameWidth / 2);
                    }
                } else {
                    bufferGraphics.setColor(color);
                    bufferGraphics.drawString(tableName, i + posWidth + 1 + (nameWidth / 2), j + ((i3 + 1) * yPos) - 1, Graphics.BASELINE | Graphics.HCENTER);
                }
                bufferGraphics.drawString(tablePosition, i + (posWidth / 2), j + ((i3 + 1) * yPos) - 1, Graphics.BASELINE | Graphics.HCENTER);
                bufferGraphics.drawString(tableTime, i + posWidth + 1 + nameWidth + 1 + (timeWidth / 2), j + ((i3 + 1) * yPos) - 1, Graphics.BASELINE | Graphics.HCENTER);
                j += 2;
            }

            // Only the player's name scrolls on this screen; the rest of the table is baked into
            // the buffer above.
            setMarquee(new String[] {labels[10]}, nameMarqueeX, nameMarqueeY, nameMarqueeWidth, smallFont, 0xffae29, anchor);

            // D&eacute;verrouille un &eacute;l&eacute;ment suppl&eacute;mentaire dans chaque liste.
            if (unlockMask < 63) {
                unlockMask = (unlockMask << 1) + 1;
            }
            if (upgradeMask < 15) {
                upgradeMask = (upgradeMask << 1) + 1;
            }
            saveProgress();

            softKeyLeft = GameMidlet.menuLabels[0];
            softKeyRight = GameMidlet.menuLabels[1];
            paintSoftKeys(bufferGraphics);
            return;
        }

        // Rend le tampon de cache &eacute;cran.
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Rend les textes d&eacute;filants.
        paintMarquees(g);
    }

    /**
     * G&egrave;re les touches sur les &eacute;crans de confirmation.
     *
     * @param key Code de touche re&ccedil;u.
     */
    final void handleResultsKey(int key) {
        switch (key) {
            case -7:
            case -5:
                GameMidlet.setState(GameMidlet.STATE_LOADING, (byte) 1);
                break;

            case -6:
                GameMidlet.setState(GameMidlet.STATE_LOADING, (byte) 0);
                return;

            default:
                break;
        }
    }

    /* ------------------------------------------------------------------------------------------
       M&eacute;thodes de rendu de la bo&icirc;te de dialogue (bo&icirc;te de confirmation)
       ------------------------------------------------------------------------------------------ */

    /**
     * Ouvre une bo&icirc;te de dialogue sur l'&eacute;cran courant.
     *
     * @param lines Texte &agrave; afficher dans la bo&icirc;te de dialogue.
     * @param choices Options de r&eacute;ponse de la bo&icirc;te de dialogue.
     * @param font Police de caract&egrave;res utilis&eacute;e pour le texte et les choix.
     */
    final void showDialog(String[] lines, String[] choices, Font font) {
        dialogFont = font;
        dialogLines = lines;
        dialogChoices = choices;
        dialogOpen = true;
        dialogIndex = 0;
        dialogResult = -3;
    }

    /**
     * Cette m&eacute;thode g&egrave;re le rendu de la bo&icirc;te de dialogue.
     *
     * @param g Contexte du canevas.
     */
    final void paintDialog(Graphics g) {
        if (dialogOpen == false) {
            return;
        }

        // Fond de la bo&icirc;te de dialogue.
        g.setColor(0x18181a);
        g.fillRoundRect(20 * screenWidth / 240, 50 * screenHeight / 320, 200 * screenWidth / 240, 200 * screenHeight / 320, 5, 5);

        // Texte du message.
        if (dialogLines != null) {
            g.setColor(0xffffff);
            g.setFont(dialogFont);
            drawTextBlock(centerX, 70 * screenHeight / 320, dialogLines, g, 100 * screenWidth / 240, 100 * screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
        }

        // Choix propos&eacute;s.
        if (dialogChoices != null) {
            int j;

            // Choice 0 sits lowest, and later choices stack upward by one font height each.
            for (int i = dialogChoices.length - 1; i >= 0; i--) {

                // Met en surbrillance le choix s&eacute;lectionn&eacute;.
                if (i == dialogIndex) {
                    g.setColor(0xff9000);
                    g.fillRoundRect(centerX - (25 * screenWidth / 240), 170 * screenHeight / 320 - (i * dialogFont.getHeight()), 50 * screenWidth / 240, dialogFont.getHeight(), 5, 5);
                    j = 0;
                } else {
                    j = 0xffffff;
                }
                g.setColor(j);
                g.setFont(dialogFont);
                g.drawString(dialogChoices[i], centerX, 170 * screenHeight / 320 - (i * dialogFont.getHeight()), Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Traite une touche pour la bo&icirc;te de dialogue ouverte.
     *
     * @param key Code de touche re&ccedil;u.
     * @return Le r&eacute;sultat actuel de la bo&icirc;te de dialogue.
     */
    final int dialogEvent(int key) {
        if (dialogOpen == false) {
            // While closed, this returns the stored result. Callers set it to -2 after handling an
            // answer, so a single confirm counts only once.
            return dialogResult;
        }

        switch (key) {

            // Valide la s&eacute;lection et ferme la bo&icirc;te de dialogue.
            case -6:
            case -5:
                dialogOpen = false;
                dialogResult = dialogIndex;
                return dialogResult;

            default:
                return dialogResult;
        }
    }

    /**
     * Dessine des lignes de texte dans une zone d&eacute;coup&eacute;e, en sautant les lignes vides.
     *
     * @param x Emplacement horizontal du bloc de texte.
     * @param y Emplacement vertical du bloc de texte.
     * @param lines Texte &agrave; dessiner sur l'&eacute;cran.
     * @param g Contexte du canvas graphique.
     * @param clipWidth Largeur de la zone visible.
     * @param clipHeight Hauteur de la zone visible.
     * @param align Ancrage du texte.
     */
    private void drawTextBlock(int x, int y, String[] lines, Graphics g, int clipWidth, int clipHeight, int align) {

        // Zone visible, centr&eacute;e si l'ancrage est centr&eacute;.
        int fminx = x;
        int fminy = y;
        // Bit 1 is Graphics.HCENTER, so the clip box is shifted left by half its width to centre
        // it on x.
        if ((align & 1) > 0) {
            fminx -= clipWidth >> 1;
        }

        int fh = smallFont.getHeight();
        g.setClip(fminx, fminy, clipWidth, clipHeight);
        int linesDrawn = 0;

        for (int m = 0; m < lines.length; m++) {

            // Saute les lignes vides.
            if (lines[m].equals("") == true) {
                continue;
            }

            g.drawString(lines[m], x, y + linesDrawn, align);
            linesDrawn += fh + 1;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Dessine des lignes de texte d&eacute;filant verticalement dans une zone d&eacute;coup&eacute;e.
     *
     * @param x Emplacement horizontal du bloc de texte.
     * @param y Emplacement vertical du bloc de texte.
     * @param lines Texte &agrave; dessiner sur l'&eacute;cran.
     * @param g Contexte du canevas graphique.
     * @param clipWidth Largeur de la zone visible.
     * @param clipHeight Hauteur de la zone visible.
     * @param align Ancrage du texte.
     */
    private void drawScrollingText(int x, int y, String[] lines, Graphics g, int clipWidth, int clipHeight, int align) {

        // Avance le d&eacute;filement et recommence apr&egrave;s la hauteur de la zone.
        scrollTick++;
        // The scroll restarts once the text has risen by the clip height, whatever the length of
        // the text.
        if (scrollTick > clipHeight) {
            scrollTick = -20;
        }

        // Zone visible, centr&eacute;e si l'ancrage est centr&eacute;.
        int fminx = x;
        int fminy = y;
        if ((align & 1) > 0) {
            fminx -= clipWidth >> 1;
        }

        int fh = smallFont.getHeight();
        g.setClip(fminx, fminy, clipWidth, clipHeight);
        int linesDrawn = 0;

        for (int m = 0; m < lines.length; m++) {

            // Saute les lignes vides.
            if (lines[m].equals("") == true) {
                continue;
            }

            g.drawString(lines[m], x, y + linesDrawn - scrollTick, align);
            // The line spacing here is the font height minus 1, tighter than drawTextBlock's plus
            // 1.
            linesDrawn += fh - 1;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Formate un temps de course en mm:ss.cc.
     *
     * @param time Temps en millisecondes.
     * @return Temps de course format&eacute;.
     */
    final String formatTime(int time) {
        // formatTime takes a time in milliseconds. For example, 63450 gives minutes 1, seconds 3
        // and hundredths 45, so the result is "01:03.45". Minutes are not capped, so 100 minutes
        // or more gives three digits.
        String minutes = formatTwoDigits(time / 1000 / 60);
        String seconds = formatTwoDigits((time / 1000) % 60);
        String msec = formatTwoDigits((time / 10) % 100);

        return minutes + ":" + seconds + "." + msec;
    }

    /**
     * Convertit un nombre en cha&icirc;ne d'au moins deux chiffres, sans signe.
     *
     * @param num Nombre &agrave; convertir.
     * @return La cha&icirc;ne obtenue.
     */
    final String formatTwoDigits(int num) {

        // Inverse si n&eacute;gatif.
        if (num < 0) {
            num = -num;
        }

        if (num < 10) {
            return "0" + num;
        } else {
            return "" + num;
        }
    }

    /**
     * Sauvegarde les deux masques de d&eacute;verrouillage.
     */
    final void saveProgress() {
        // Writes both masks as decimal text separated by a comma, in the order loadProgress reads
        // them back; changing either the key or the order breaks loading of earlier saves.
        ResourceCache.saveText("RDO_CommonData", "" + unlockMask + "," + upgradeMask);
    }

    /**
     * Charge les deux masques de d&eacute;verrouillage s'ils ont &eacute;t&eacute; sauvegard&eacute;s.
     */
    final void loadProgress() {
        // The two masks are stored as one text record "unlock,upgrade" under the same key written
        // by saveProgress; a record without a comma or with non-numeric parts throws here, since
        // neither the split length nor parseInt failures are checked.
        String data = ResourceCache.loadText("RDO_CommonData", null);

        if (data != null) {
            String[] split = StringUtil.split(data, ',');
            unlockMask = Integer.parseInt(split[0]);
            upgradeMask = Integer.parseInt(split[1]);
        }
    }

    /* ------------------------------------------------------------------------------------------
       M&eacute;thodes de gestion des marquees de texte
       ------------------------------------------------------------------------------------------ */

    /**
     * Rend un texte d&eacute;filant. Un texte qui tient dans sa zone reste fixe ; sinon il avance
     * d'un pixel &agrave; chaque appel puis recommence.
     *
     * @param g Contexte graphique.
     * @param font Police utilis&eacute;e.
     * @param id Index du texte d&eacute;filant.
     */
    public final void paintMarquee(Graphics g, Font font, int id) {
        int w = font.stringWidth(marqueeTexts[id]);

        // A fitting text is pinned with offset 0, and its clip box widens to the left to allow
        // centred anchors. Overflowing text moves 1 pixel per frame until it has fully left the
        // box, plus 5 pixels, then re-enters from the right edge.
        if (w < marqueeWidths[id]) {

            // Le texte tient dans la zone : pas de d&eacute;calage.
            textOffsets[id] = 0;
            g.setClip(marqueeX[id] - (marqueeWidths[id] / 2), marqueeY[id], marqueeWidths[id] + (marqueeWidths[id] / 2), font.getHeight() + 2);
        } else {

            // D&eacute;cale le texte d'un pixel.
            textOffsets[id]--;

            // Recommence lorsque le texte est sorti de la zone.
            if (textOffsets[id] < -w - 5) {
                textOffsets[id] = marqueeWidths[id];
            }

            g.setClip(marqueeX[id], marqueeY[id], marqueeWidths[id], font.getHeight() + 2);
        }

        if (marqueeTexts[id] != null) {
            g.setFont(font);
            g.setColor(marqueeColor);
            g.drawString(marqueeTexts[id], marqueeX[id] + textOffsets[id], marqueeY[id], marqueeAnchor);
        }
    }

    /**
     * Enregistre les textes d&eacute;filants et leurs param&egrave;tres.
     *
     * @param strings Textes &agrave; afficher.
     * @param x Positions horizontales.
     * @param y Positions verticales.
     * @param width Largeurs des zones visibles.
     * @param font Police utilis&eacute;e pour dessiner le texte.
     * @param color Couleur du texte.
     * @param marqueeAnchor Ancrage du texte.
     */
    public final void setMarquee(String[] strings, int[] x, int[] y, int[] width, Font font, int color, int marqueeAnchor) {
        marqueeTexts = strings;
        marqueeX = x;
        marqueeY = y;
        marqueeWidths = width;
        marqueeFont = font;
        marqueeColor = color;

        // Chaque texte commence &agrave; droite de sa zone.
        textOffsets = new int[marqueeTexts.length];
        for (int i = 0; i < textOffsets.length; i++) {
            textOffsets[i] = marqueeWidths[i];
        }

        this.marqueeAnchor = marqueeAnchor;
    }

    /**
     * Rend tous les textes d&eacute;filants.
     *
     * @param g Contexte du canvas graphique.
     */
    public final void paintMarquees(Graphics g) {
        if (marqueeTexts != null) {
            for (int i = 0; i < marqueeTexts.length; i++) {
                paintMarquee(g, marqueeFont, i);
            }
        }
    }

    /**
     * Efface les donn&eacute;es des textes d&eacute;filants.
     */
    public final void clearMarquee() {
        marqueeTexts = null;
        marqueeX = null;
        marqueeY = null;
        marqueeWidths = null;
        textOffsets = null;
    }
}
