/*
 * Runs a tile-based battle game on a 176 by 208 canvas as two nested state machines: state picks
 * the screen (logo, main menu, battle, text pages, story and ending scrolls, exit request), and
 * inside battle subState picks the phase of a turn. A thread started by the constructor calls
 * repaint every 80 ms. Each paint first advances the current state through tickState and then
 * draws it, and keyPressed routes keys to handlers chosen by the same values. Player and enemy
 * units live in shared static Vectors that drawing, targeting, terrain recovery and turn
 * bookkeeping all walk. Phase changes go through changeSubState, whose entry actions compute
 * ranges, save cursor and camera, remove dead units and hand the turn over, while images load
 * lazily and are dropped when their screen is left.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class WarChessCanvas extends Canvas implements
		Runnable {
	/**
	 * Proportional small font that drawState selects for every frame; text wrapping, line
	 * splitting and line spacing all measure with it.
	 */
	public static Font font;

	/**
	 * Maps main-menu rows to actions for handleMainMenuKey: row animIndex 0..4 gives action 0, 1,
	 * 2, 3 or 5. Its length plus one is also the number of strips drawMainMenu cuts menu.png into.
	 */
	private static final int[] menuActions;

	private static final String[] pauseMenuItems;

	/**
	 * Unit ids for createUnits; its length fixes how many Unit objects exist, here one.
	 */
	private static final int[] initialUnits;

	/**
	 * One party row per chapter index 0..10; a 1 at index i puts units[i] into the party in
	 * loadLevelUnits.
	 */
	private static final int[][] partyMasks;

	/**
	 * Scratch copy of the current chapter's party row, filled by loadLevelUnits.
	 */
	private static int[] partyMask;

	/**
	 * Per-chapter bonus read by getLevelBonus; indices 0 and 1 stay 0.
	 */
	private static final int[] levelBonus;

	private static int[] sortBuffer;

	/**
	 * Player units in the current battle. Index 0 is the unit that enterBattle revives,
	 * setStartPosition places and logPosition centres on.
	 */
	private static Vector playerUnits;

	/**
	 * Enemy units, exposed to other classes through getEnemyUnits and clearEnemyUnits and walked
	 * in list order by startNextEnemy.
	 */
	private static Vector enemyUnits;

	/**
	 * Paint-order list that drawSortedUnits rebuilds from both unit lists on every battle frame.
	 */
	private static Vector drawList;

	/**
	 * Set only by setState(8); the run loop ends once it is true.
	 */
	private static boolean exiting;

	/**
	 * Set by hideNotify. While true, paint skips tickState and drawState shows only the pause
	 * screen; key code 21 clears it.
	 */
	private static boolean paused;

	private static boolean soundOn;

	/**
	 * Top-level screen: 0 logo, 2 main menu, 3 battle, 5 and 6 text pages, 7 sound screen, 8 exit,
	 * 9 story scroll, 10 ending scroll, 53 loading bar. Change it through setState so the entry
	 * actions for 3, 8 and 9 run.
	 */
	private static byte state;

	/**
	 * Held direction from the last direction key: 1 up, 2 down, 3 left, 4 right, 0 none.
	 * keyReleased clears it in state 3, and applyDirection or handleDirection move the cursor once
	 * per tick while it is set, so holding a key keeps the cursor moving.
	 */
	private static byte dirCode;

	/**
	 * Battle phase inside state 3. drawSubState, tickSubState and handleSubStateKey all switch on
	 * it, and changeSubState sets it together with its entry actions.
	 */
	private static byte subState;

	/**
	 * Phase before the last change, kept by changeSubState so that leaving phase 4 can free the
	 * play menu image.
	 */
	private static byte lastSubState;

	/**
	 * Tick counter reused by the logo, the transition hold, the loading bar and the timed battle
	 * pauses. Each user resets it to 0 when it finishes, so two of these phases must never count
	 * at the same time.
	 */
	private static int frameTick;

	/**
	 * Shared by two screens: the logo step in state 0 and the selected main-menu row in state 2.
	 * tickLogo resets it to 0 before opening the menu, so the menu starts on its first row.
	 */
	private static int animIndex;

	/**
	 * Stage within a chapter, read as 0, 1 or 2 by drawRevealFrame, drawTransitionCover, tickSlide
	 * and tickTransition to choose the backdrop and the next phase.
	 */
	private static int stage;

	/**
	 * Current chapter. It selects the party row, map, dialog, story text, start cell and level
	 * bonus; winning past chapter 9 leads to the ending scroll.
	 */
	private static int chapter;

	/**
	 * Money, set to 2000 on a new game, on entering a battle and on returning to the title, and
	 * written by saveGame.
	 */
	private static int funds;

	private static String introText;

	private static String companyText;

	private static String storyPart1;

	private static String storyPart2;

	private static String prologueText;

	private static String storyPart3;

	private static String storyPart4;

	private static String storyPart5;

	private static String storyPart6;

	private static String storyPart7;

	private static String storyPart8;

	private static String storyPart9;

	private static String[] introLines;

	private static String[] creditLines;

	/**
	 * True while the enemy being handled was chosen by the heal branch of startNextEnemy;
	 * tickSubState phase 40 then also resets its healTarget's stance.
	 */
	private static boolean enemyHealing;

	/**
	 * Units built by createUnits and indexed by party slot; loadLevelUnits picks party members
	 * from it and updateUnits resets all of it.
	 */
	private static Unit[] units;

	/**
	 * Player unit acting now. It is set on FIRE in handleMapControlKey and read by the range,
	 * walk, attack and skill phases, which assume it is not null.
	 */
	public static Unit selectedUnit;

	/**
	 * Enemy acting in the enemy turn, or null when startNextEnemy found nothing for that enemy to
	 * do.
	 */
	public static EnemyUnit selectedTarget;

	/**
	 * Frames shared by addAnim and addCeAnim; each Animation keeps its own playback position over
	 * them.
	 */
	private static AnimationData addAnimData;

	private static Animation huiheAnim;

	private static Animation rectAnim;

	private static Animation upLevelAnim;

	private static Animation addAnim;

	private static Animation addCeAnim;

	private static Image rectImage;

	private static Image upLevelImage;

	private static Image addHpImage;

	private static Image addCeImage;

	private static Image[] huiheImages;

	/**
	 * Banner action last given to huiheAnim, so drawHuihe calls setAction only when the requested
	 * banner changes.
	 */
	private static int huiheSelection;

	/**
	 * When true, createUnits builds units from savedUnits rows instead of initialUnits ids;
	 * initGame clears it.
	 */
	private static boolean useSavedUnits;

	/**
	 * Battle HUD object made by the constructor; handleDialogKey is the only code here using the
	 * instance, the rest calls BattleScreen statically.
	 */
	public BattleScreen hud;

	/**
	 * Set after a won chapter; the main menu's continue action then starts from chapter 1.
	 */
	private boolean continueAvailable;

	/**
	 * Row cursor shared by the pause menu and the play menu indicator, which drawPlayMenu places
	 * 14 pixels lower per row.
	 */
	private static int menuCursor;

	public static Image playMenuImage;

	public static Image shadowImage;

	public static Image zhuanzhiImage;

	/**
	 * Width in pixels of one transition bar slot.
	 */
	public int tileSize = 15;

	/**
	 * Current width of each reveal bar; setStartPosition and tickSlide set it back to tileSize,
	 * and tickSlide shrinks it by one per tick.
	 */
	public int transitionWidth;

	/**
	 * Bars needed to span 176 pixels, rounded up: 176 % 15 is 11, so this gives 176 / 15 + 1 = 12.
	 * It relies on tileSize being initialised on the line above first.
	 */
	public int tileColumns = 176 % tileSize == 0 ? 176
			/ tileSize : 176 / tileSize + 1;

	/**
	 * Lines of the current chapter's story, set by loadScrollText.
	 */
	public static String[] scrollLines;

	/**
	 * Lines of the ending text, split once in initGame.
	 */
	public static String[] overLines;

	/**
	 * Top y of the first scrolling line; it starts at 104 and drops by one per tick.
	 */
	public static int scrollY;

	/**
	 * Scratch y of the line being drawn by the scroll painters.
	 */
	public static int lineY;

	public Image loadingImage;

	public Image overImage;

	public static Image soundOnImage;

	public static Image soundOffImage;

	public static Image pauseImage;

	public Image sidePanelImage;

	public Image menuImage;

	public static Image coverImage;

	public Image yingziImage;

	public Image gameNameImage;

	public Image bottomImage;

	/**
	 * Logo clip heights per step; drawLogo shows a band this tall centred on the screen.
	 */
	public int[] logoSteps = { 85, 135, 114 };

	/**
	 * How far logo.png is raised at each step, so each band shows a different part of the image.
	 */
	public int[] logoYOffsets;

	public Image logoImage;

	/**
	 * Counter for the main menu animation; tickMenu advances menuFrame every second tick.
	 */
	public byte menuTick;

	public int menuFrame;

	public static Random random;

	/**
	 * Largest scrollOffset for the current text page, computed by drawTextList on every draw.
	 */
	public static int maxScroll;

	/**
	 * First visible line of the intro or credits page; scrollUp and scrollDown keep it within
	 * 0..maxScroll and leaving the page resets it to 0.
	 */
	public static int scrollOffset;

	public static Image numImage;

	/**
	 * Per-unit rows handed to the Unit constructor when useSavedUnits is set.
	 */
	public static int[][] savedUnits;

	// 与 GuardTable._BB 比对，不一致时各方法直接返回
	public static int guardKey0 = 9299;
	public static int guardKey1 = 20570;
	public static int guardKey2 = 55476;
	public static int guardKey3 = 17492;
	public static int guardKey4 = 20570;
	public static int guardKey5 = 9299;
	public static int guardKey6 = 21503;
	public static int guardKey7 = 4193;

	// ========== 静态初始化块 ==========

	static {
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		menuActions = new int[] { 0, 1, 2, 3, 5 };
		// Three pause-menu rows. handlePauseMenuKey uses this length for wrap-around: 0 resumes, 1
		// returns to the main menu, 2 exits.
		pauseMenuItems = new String[] { "\u7ee7\u7eed\u6e38\u620f", "\u4e3b\u83dc\u5355", "\u9000\u51fa\u6e38\u620f" };
		initialUnits = new int[1];
		partyMasks = new int[][] { new int[12], new int[12], new int[12], new int[12], new int[12], new int[12], new int[12], new int[12], new int[12], new int[12], new int[12] };
		// Replaces each of the 11 rows with a fresh row that has only index 0 set, so every
		// chapter's party is units[0] alone.
		for (int r = 0; r < 11; ++r) {
			final int[] data = new int[12];
			data[0] = 1;
			partyMasks[r] = data;
		}
		// Must be as long as each party row, because loadLevelUnits copies a whole row into
		// it.
		partyMask = new int[partyMasks[0].length];
		levelBonus = new int[12];
		// Chapters 2 to 5 add 1 to 4, and chapters 6 to 11 add 6 up to 16 in steps of 2.
		WarChessCanvas.levelBonus[2] = 1;
		WarChessCanvas.levelBonus[3] = 2;
		WarChessCanvas.levelBonus[4] = 3;
		WarChessCanvas.levelBonus[5] = 4;
		WarChessCanvas.levelBonus[6] = 6;
		WarChessCanvas.levelBonus[7] = 8;
		WarChessCanvas.levelBonus[8] = 10;
		WarChessCanvas.levelBonus[9] = 12;
		WarChessCanvas.levelBonus[10] = 14;
		WarChessCanvas.levelBonus[11] = 16;
		sortBuffer = new int[50];
		introText = "- \u7b80\u4ecb -^\u672c\u6e38\u620f\u662f\u7531\u7535\u89c6\u5267\u95ef\u5173\u4e1c\u6539\u7f16\u7684\u6218\u7565\u6e38\u620f\u3002\u73a9\u5bb6\u5c06\u63a7\u5236\u6731\u5f00\u5c71\u53ca\u5176\u4eb2\u53cb\uff0c\u5b8c\u6210\u95ef\u5173\u4e1c\u7684\u8fc7\u7a0b\u3002^-\u64cd\u4f5c-^2\u30014\u30016\u30018\u952e\u4e0e\u65b9\u5411\u952e\u63a7\u5236\u5149\u6807\u79fb\u52a8\uff0c\u79fb\u52a8\u8303\u56f4\u53d7\u5230\u5730\u5f62\u5f71\u54cd\uff0c\u5728\u5e73\u539f\u548c\u8352\u539f\u4e0a\uff0c\u4eba\u7269\u79fb\u52a8\u963b\u788d\u6700\u5c0f\uff0c\u5728\u68ee\u6797\u548c\u5c71\u5730\u4e2d\uff0c\u4eba\u7269\u79fb\u52a8\u4f1a\u5341\u5206\u56f0\u96be\u3002^-\u6e38\u620f\u6280\u5de7-^\u7ad9\u5728\u6751\u5e84\uff0c\u7cae\u4ed3\uff0c\u519b\u8425\uff0c\u57ce\u6c60\u7b49\u7279\u6b8a\u5730\u5f62\u4e0a\u7684\u65f6\u5019\uff0c\u4f1a\u6839\u636e\u5730\u5f62\u6548\u679c\u6062\u590d\u4e00\u5b9a\u7684\u751f\u547d\u503c\u548c\u6280\u80fd\u503c\uff0c\u5728\u9762\u5bf9\u654c\u4eba\u524d\uff0c\u6700\u597d\u80fd\u53cd\u590d\u5229\u7528\u7279\u6b8a\u5730\u5f62\uff0c\u8fd9\u4f1a\u8ba9\u4f60\u7684\u4eba\u7269\u66f4\u5b89\u5168\u3002\u5c3d\u91cf\u4e0d\u8981\u8ba9\u6211\u65b9\u4eba\u7269\u540c\u65f6\u9762\u5bf9\u591a\u4e2a\u654c\u4eba\uff0c\u56e0\u4e3a\u90a3\u6837\u4f1a\u5341\u5206\u7684\u5371\u9669\uff0c\u76f8\u53cd\uff0c\u5c3d\u91cf\u56f4\u653b\u654c\u4eba\uff0c\u5c3d\u5feb\u6740\u6b7b\u654c\u4eba\u53ef\u4ee5\u8ba9\u6211\u65b9\u66f4\u5b89\u5168\u3002";
		companyText = "\u516c\u53f8\u540d\u79f0:^\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4^\u7f51\u5740:^http://www.studio.example ^\u5ba2\u670d\u7535\u8bdd\u53ca\u90ae\u7bb1:^000-00000000^service@studio.example^^";
		storyPart1 = "\u6731\u5f00\u5c71\uff1a\u770b\u6765\u786c\u95ef\u5f88\u96be\uff0c\u7ad9\u5728\u4e0b\u65b9\u7684\u519b\u8425\u4e0a\uff0c\u80fd\u591f\u6062\u590d\u4f24\u52bf\uff0c\u8981\u591a\u5229\u7528\u624d\u80fd\u6253\u8d25\u654c\u519b\u3002";
		storyPart2 = "\u4ece\u6b64\uff0c\u6731\u5bb6\u5f97\u5230\u4e86\u571f\u5730\uff0c\u5728\u5173\u4e1c\u9010\u6e10\u53d1\u5c55\u6210\u5927\u6237\u4eba\u5bb6\uff0c\u5728\u52a8\u4e71\u7684\u5e74\u4ee3\u4e0b\uff0c\u4f20\u4e3a\u4e00\u6bb5\u4f73\u8bdd\u3002";
		prologueText = "        \u6e05\u672b\u6c11\u521d\uff0c\u767e\u4e1a\u51cb\u655d\u3001\u6c11\u4e0d\u804a\u751f\uff0c\u5927\u6279\u4e2d\u539f\u9965\u6c11\u4e3a\u8c0b\u751f\u8ba1\uff0c\u80cc\u4e95\u79bb\u4e61\u8fc1\u5f99\u5230\u6e05\u653f\u5e9c\u65e0\u529b\u7ba1\u8f96\u3001\u65e5\u672c\u4e0e\u4fc4\u7f57\u65af\u4e89\u593a\u4e0b\u7684\u4e1c\u5317\u4e09\u7701\uff0c\u53f2\u79f0\u201c\u95ef\u5173\u4e1c\u201d\u3002";
		storyPart3 = "\u6731\u5f00\u5c71\u6740\u4e86\u6d0b\u4eba\uff0c\u62ff\u7740\u6d0b\u4eba\u7684\u4eba\u5934\u53bb\u89c1\u4e49\u548c\u56e2\u9886\u8896\u8d75\u4e09\u591a";
		storyPart4 = "\u5927\u4f19\u610f\u8bc6\u5230\u73b0\u5728\u7684\u5f62\u52bf\u5bf9\u6211\u65b9\u4e0d\u5229\uff0c\u5fc5\u987b\u51b3\u5b9a\u8be5\u5982\u4f55\u884c\u52a8\u4e86";
		storyPart5 = "\u7ecf\u8fc7\u4e00\u756a\u8f83\u91cf\uff0c\u4f20\u6587\u4ed6\u4eec\u7ec8\u4e8e\u6349\u5230\u4e86\u72fc\uff0c\u9ad8\u5174\u5f97\u56de\u4e86\u5bb6";
		storyPart6 = "\u6731\u5f00\u5c71\u548c\u8d3a\u8001\u56db\u4ece\u91d1\u573a\u4e2d\u4fa5\u5e78\u9003\u51fa\uff0c\u5f00\u59cb\u4e86\u9003\u4ea1\u7684\u751f\u6daf";
		storyPart7 = "\u6731\u5bb6\u4eba\u7ec8\u4e8e\u51fa\u4e86\u6c14\uff0c\u6559\u8bad\u4e86\u8fd9\u7fa4\u5c71\u8d3c\uff0c\u62ff\u8d70\u4e86\u4ed6\u4eec\u7684\u4e0d\u4e49\u4e4b\u8d22";
		storyPart8 = "\u6587\u4ed6\u5a18\u4e00\u884c\u4eba\u7ec8\u4e8e\u901a\u8fc7\u4e86\u5173\u5361\uff0c\u7ee7\u7eed\u7740\u5168\u5bb6\u56e2\u805a\u7684\u5fc3\u613f";
		storyPart9 = "\u52a8\u4e71\u5e74\u4ee3\u4e0b\uff0c\u4e3a\u4e86\u5168\u5bb6\u7684\u56e2\u805a\uff0c\u666e\u901a\u4eba\u5bb6\u4e5f\u80fd\u505a\u51fa\u60ca\u4eba\u4e4b\u4e3e\uff0c\u6210\u4e3a\u4e0d\u5e73\u51e1\u7684\u6545\u4e8b\u2026\u2026";
	}

	// ========== 静态初始化块结束 ==========

	public WarChessCanvas() {
		// initGame sets up all shared state and animations before the thread starts, because the
		// first repaint already ticks and draws the logo state.
		this.logoYOffsets = new int[] { 0, 80, 210 };
		this.setFullScreenMode(true);
		this.initGame();
		this.hud = new BattleScreen();
		// The repaint loop starts last, once state and resources are ready.
		new Thread(this).start();
	}

	/**
	 * Resets every global game value to a fresh start, pre-splits the text pages, loads the shared
	 * animations and ends in the logo state.
	 */
	private void initGame() {
		if (guardKey6 == GuardTable._BB[6]) {
			chapter = 0;
			funds = 2000;
			stage = 1;
			exiting = false;
			soundOn = false;
			paused = false;
			useSavedUnits = false;
			selectedUnit = null;
			selectedTarget = null;
			state = 0;
			lastSubState = 0;
			subState = 0;
			frameTick = 0;
			animIndex = 0;
			// Intro and credits pages are split at 146 pixels; the story and ending texts below
			// use the full 176.
			introLines = splitLines(introText, 146);
			creditLines = splitLines(companyText, 146);
			splitLines(storyPart1, 120);
			overLines = splitLines(storyPart2, 176);
			WarChessCanvas.huiheAnim = new Animation(AnimationData
					.load("/huihe.anim"));
			WarChessCanvas.rectAnim = new Animation(AnimationData
					.load("/rect.anim"));
			WarChessCanvas.upLevelAnim = new Animation(AnimationData
					.load("/uplevel.anim"));
			WarChessCanvas.addAnimData = AnimationData.load("/add.anim");
			// addAnim and addCeAnim share one loaded AnimationData but are separate Animation
			// objects, so their frames advance independently.
			WarChessCanvas.addAnim = new Animation(
					WarChessCanvas.addAnimData);
			WarChessCanvas.addCeAnim = new Animation(
					WarChessCanvas.addAnimData);
			WarChessCanvas.rectAnim.setAction(0);
			huiheSelection = 0;
			playerUnits = new Vector();
			enemyUnits = new Vector();
			drawList = new Vector();
			CombatUnit.loadAnimations();
			setState((byte) 0);
		}

	}

	/**
	 * Resets money, stage and chapter, drops the cached unit image arrays and the map tileset so a
	 * later battle reloads them, then shows the main menu.
	 */
	private void resetToTitle() {
		if (guardKey6 == GuardTable._BB[6]) {
			funds = 2000;
			stage = 1;
			chapter = 0;
			CombatUnit.huoqiangImages = null;
			CombatUnit.kindOneImages = null;
			CombatUnit.kindTwoImages = null;
			CombatUnit.kindZeroImages = null;
			CombatUnit.kindFiveImages = null;
			CombatUnit.kindFourImages = null;
			MapLevel.tileset = null;
			setState((byte) 2);
		}

	}

	/**
	 * Restarts the current chapter: revives the first party unit with full health and an unused
	 * turn, reloads the chapter map and enters battle, whose setState entry places the unit and
	 * starts the transition. Reached after a won chapter and on retry.
	 */
	private void enterBattle() {
		if (guardKey2 == GuardTable._BB[2]) {
			funds = 2000;
			final Unit uc = (Unit) playerUnits
					.firstElement();
			uc.done = false;
			uc.health = uc.maxHealth;
			MapLevel.loadLevel(chapter);
			setState((byte) 3);
		}

	}

	/**
	 * Rebuilds a new game at chapter 0 (units, party, map) but then shows the main menu rather
	 * than the battle; tickOver calls it when the ending scroll finishes.
	 */
	private void startLevel() {
		if (guardKey7 == GuardTable._BB[7]) {
			funds = 2000;
			stage = 1;
			chapter = 0;
			selectedUnit = null;
			selectedTarget = null;
			createUnits();
			loadLevelUnits(chapter);
			MapLevel.loadLevel(chapter);
			setState((byte) 2);
		}

	}

	/**
	 * Prepares the current chapter after the save prompt: resets every unit, refills the party,
	 * loads map and dialog, then enters the story scroll.
	 */
	private void openChapterSetup() {
		if (guardKey2 == GuardTable._BB[2]) {
			stage = 1;
			updateUnits();
			loadLevelUnits(chapter);
			MapLevel.loadLevel(chapter);
			BattleScreen.loadDialog(chapter);
			setState((byte) 9);
		}

	}

	/**
	 * Puts party member i on spawn point i, facing direction 1 in stance 0. Each element is an int
	 * pair passed to setPosition in order. The spawn list must not be longer than the party, or
	 * getPlayerUnit reads past the Vector's end.
	 */
	private static void placeSavedUnits(final Vector savedData) {
		if (guardKey6 == GuardTable._BB[6]) {
			for (int i = 0; i < savedData.size(); ++i) {
				final int[] pos = (int[]) savedData.elementAt(i);
				getPlayerUnit(i).setPosition(pos[0], pos[1]);
				getPlayerUnit(i).setDirection(1);
				getPlayerUnit(i).setStance(0);
			}
		}

	}

	/**
	 * n is a chapter index into partyMasks (0..10). The party list is cleared first, so
	 * calling this again does not duplicate units.
	 */
	private static void loadLevelUnits(final int n) {
		if (guardKey1 == GuardTable._BB[1]) {
			playerUnits.removeAllElements();
			System.arraycopy(partyMasks[n], 0, partyMask, 0,
					partyMasks[n].length);
			// A 1 at index i needs units to hold at least i + 1 entries; initialUnits has one
			// entry and every static row sets only index 0.
			for (int i = 0; i < partyMask.length; ++i) {
				if (partyMask[i] == 1) {
					addPlayerUnit(getUnitAt(i));
				}
			}
		}

	}

	/**
	 * Chapter 0 gives no bonus; otherwise levelBonus[chapter], plus one when rollChance(30) hits.
	 * Example: chapter 3 yields 2, or 3 on 31 of 101 rolls. chapter must stay below 12.
	 */
	public static final int getLevelBonus() {
		if (guardKey6 == GuardTable._BB[6]) {
			if (chapter == 0) {
				return 0;
			}
			if (rollChance(30)) {
				return WarChessCanvas.levelBonus[chapter] + 1;
			}
			return WarChessCanvas.levelBonus[chapter];
		}
		return 0;
	}

	/**
	 * randomInt(0, 100) has 101 outcomes and n succeeds on n + 1 of them: n = 30 means 31 in 101,
	 * n = 100 always succeeds, a negative n never does.
	 */
	private static boolean rollChance(final int n) {
		if (guardKey6 == GuardTable._BB[6]) {
			if (randomInt(0, 100) <= n) {
				return true;
			}
		}

		return false;
	}

	public static final int getPopupFrames() {
		if (guardKey7 == GuardTable._BB[7]) {
			return 10;
		}
		return 0;
	}

	private static void addPlayerUnit(final Unit uc) {
		if (guardKey5 == GuardTable._BB[5]) {
			playerUnits.addElement(uc);
		}
	}

	/**
	 * With useSavedUnits set, savedUnits must have at least initialUnits.length rows.
	 */
	private static void createUnits() {
		if (guardKey2 == GuardTable._BB[2]) {
			WarChessCanvas.units = null;
			// The old array is replaced, so every caller here follows with loadLevelUnits;
			// otherwise playerUnits would keep the previous objects.
			WarChessCanvas.units = new Unit[WarChessCanvas.initialUnits.length];
			for (int i = 0; i < WarChessCanvas.initialUnits.length; ++i) {
				if (useSavedUnits) {
					WarChessCanvas.units[i] = new Unit(
							WarChessCanvas.savedUnits[i]);
				} else {
					WarChessCanvas.units[i] = new Unit(
							WarChessCanvas.initialUnits[i]);
				}
			}
		}

	}

	/**
	 * Calls reset on every unit built by createUnits, including units outside the current party.
	 */
	private static void updateUnits() {
		if (guardKey4 == GuardTable._BB[4]) {
			for (int i = 0; i < WarChessCanvas.units.length; ++i) {
				WarChessCanvas.units[i].reset();
			}
		}

	}

	private static Unit getUnitAt(final int n) {
		if (guardKey7 == GuardTable._BB[7]) {
			return WarChessCanvas.units[n];
		}
		return null;
	}

	public static int getFunds() {
		if (guardKey4 == GuardTable._BB[4]) {
			return funds;
		}
		return 0;
	}

	// ========== 绘制与状态 ==========

	public final void paint(final Graphics g) {
		// Each repaint from run is both the game step and the frame: one tick, then the drawing.
		if (guardKey0 == GuardTable._BB[0]) {
			if (!paused) {
				tickState();
			}
			this.drawState(g);
		}

	}

	private void drawState(final Graphics g) {
		if (guardKey7 == GuardTable._BB[7]) {
			g.setFont(WarChessCanvas.font);
			// Filling the whole screen first also resets any clip left by earlier drawing.
			fillBackground(g, 16777215);
			if (paused) {
				this.drawPause(g);
				return;
			}
			// States without a case here, such as 8, draw only the cleared background.
			switch (state) {
			case 0: {
				this.drawLogo(g);
				break;
			}
			case 2: {
				this.drawMainMenu(g);
				break;
			}
			case 3: {
				this.drawSubState(g);
				break;
			}
			case 5: {
				this.drawIntroText(g);
				break;
			}
			case 6: {
				this.drawCreditsText(g);
				break;
			}
			case 7: {
				this.drawSoundToggle(g);
				break;
			}
			case 9: {
				this.drawScrollText(g);
				break;
			}
			case 10: {
				this.drawOverScroll(g);
				break;
			}
			case 53: {
				this.drawLoading(g);
				break;
			}
			default:
				break;
			}

		}

	}

	/**
	 * With the cursor shown the skill overlay is drawn for picking a target; without it the range
	 * highlights show the area a targetless skill covers.
	 */
	private void drawSkillRangeFrame(final Graphics g) {
		if (guardKey5 == GuardTable._BB[5]) {
			MapLevel.drawMap(g);
			drawSortedUnits(g);
			if (MapLevel.isCursorShown()) {
				selectedUnit.paintSkillOverlay(g);
			} else {
				selectedUnit.paintRangeHighlights(g);
			}
			MapLevel.drawCursor(g);
			// Side panel frame 1 sits bottom right and frame 2 bottom left, as in the other range
			// frames.
			drawSidePanel(g, 1, false);
			drawSidePanel(g, 2, true);
		}

	}

	/**
	 * Skill result phase (30): map, units and both sides' effect layers, with no cursor or panels.
	 */
	private void drawSkillEffectFrame(final Graphics g) {
		if (guardKey7 == GuardTable._BB[7]) {
			MapLevel.drawMap(g);
			drawSortedUnits(g);
			drawPlayerUnits(g);
			drawEnemyUnits(g);
		}

	}

	/**
	 * Draws the battle phase; phases without a case draw nothing over the cleared background.
	 */
	private void drawSubState(final Graphics g) {
		if (guardKey5 == GuardTable._BB[5]) {
			switch (subState) {
			case 1: {
				this.drawRevealFrame(g);
				break;
			}
			// Phase 2 is never drawn: its first frame switches to the transition cover (12), so a
			// dialog key counts only if it arrives before that frame.
			case 2: {
				changeSubState((byte) 12);
				break;
			}
			case 3: {
				this.drawMapControlFrame(g);
				break;
			}
			case 4: {
				this.drawPlayMenu(g);
				break;
			}
			case 5: {
				this.drawSoundFrame(g);
				break;
			}
			case 6: {
				drawStageScreen(g);
				break;
			}
			case 12: {
				this.drawTransitionCover(g);
				break;
			}
			case 13: {
				this.drawCommandMenuFrame(g);
				break;
			}
			case 14: {
				this.drawMoveRangeFrame(g);
				break;
			}
			case 15: {
				this.drawAttackRangeFrame(g);
				break;
			}
			case 16: {
				this.drawStrategyListFrame(g);
				break;
			}
			case 19: {
				this.drawWalkFrame(g);
				break;
			}
			case 20: {
				this.drawAfterMoveMenuFrame(g);
				break;
			}
			case 21: {
				this.drawAfterMoveAttackFrame(g);
				break;
			}
			case 29: {
				this.drawSkillRangeFrame(g);
				break;
			}
			case 30: {
				this.drawSkillEffectFrame(g);
				break;
			}
			case 32:
			case 46:
			case 47: {
				this.drawCombatFrame(g);
				break;
			}
			case 36:
			case 37: {
				this.drawEnemyChoiceFrame(g);
				break;
			}
			case 38:
			case 39: {
				this.drawEnemyWalkFrame(g);
				break;
			}
			case 40: {
				this.drawEnemyActionFrame(g);
				break;
			}
			case 41: {
				this.drawPlayerBannerFrame(g);
				break;
			}
			case 42: {
				this.drawEnemyBannerFrame(g);
				break;
			}
			case 43: {
				this.drawVictoryBannerFrame(g);
				break;
			}
			case 44: {
				this.drawDefeatBannerFrame(g);
				break;
			}
			case 45: {
				this.drawRetryPromptFrame(g);
				break;
			}
			case 48: {
				MapLevel.drawMap(g);
				drawSortedUnits(g);
				drawPlayerUnits(g);
				break;
			}
			case 49: {
				MapLevel.drawMap(g);
				drawSortedUnits(g);
				drawEnemyUnits(g);
				break;
			}
			case 50: {
				this.drawMapControlFrame(g);
				BattleScreen.drawEndTurnPrompt(g);
				break;
			}
			case 52: {
				drawSavePrompt(g);
				break;
			}
			default:
				break;
			}

		}

	}

	private void drawSoundFrame(final Graphics g) {
		if (guardKey1 == GuardTable._BB[1]) {
			this.drawSoundToggle(g);
		}

	}

	/**
	 * Map control frame with the play menu centred on top. 176 - w >> 1 parses as (176 - w) >> 1,
	 * so a 100 by 60 image goes to x 38, y 74; the indicator sits 8 right and 9 down, 14 pixels
	 * lower per menuCursor row.
	 */
	private void drawPlayMenu(final Graphics g) {
		if (guardKey6 == GuardTable._BB[6]) {
			this.drawMapControlFrame(g);
			if (WarChessCanvas.playMenuImage == null) {
				WarChessCanvas.playMenuImage = loadImage("/playMenu.png");
			}
			final int w = getImageWidth(WarChessCanvas.playMenuImage);
			final int h = getImageHeight(WarChessCanvas.playMenuImage);
			final int x = 176 - w >> 1;
			final int y = 208 - h >> 1;
			g.drawImage(WarChessCanvas.playMenuImage, x, y, 0);
			BattleScreen.drawIndicator(g, x + 8, y + 9 + menuCursor * 14,
					true);
		}

	}

	/**
	 * Attack choice after moving (21): same overlay and panels as the attack range frame.
	 */
	private void drawAfterMoveAttackFrame(final Graphics g) {
		if (guardKey0 == GuardTable._BB[0]) {
			MapLevel.drawMap(g);
			drawSortedUnits(g);
			WarChessCanvas.selectedUnit.paintAttackOverlay(g);
			MapLevel.drawCursor(g);
			drawSidePanel(g, 1, false);
			drawSidePanel(g, 2, true);
		}

	}

	/**
	 * Centres the image on (x, y) both ways.
	 */
	public static void drawShadow(Graphics g, int x, int y) {
		if (guardKey5 == GuardTable._BB[5]) {
			if (shadowImage == null) {
				shadowImage = loadImage("/shadow.png");
			}
			g.drawImage(shadowImage, x, y, Graphics.VCENTER | Graphics.HCENTER);
		}

	}

	/**
	 * After-move menu (20): BattleScreen's side menu takes the place of the command menu.
	 */
	private void drawAfterMoveMenuFrame(final Graphics g) {
		if (guardKey2 == GuardTable._BB[2]) {
			MapLevel.drawMap(g);
			drawSortedUnits(g);
			MapLevel.drawCursor(g);
			BattleScreen.drawSideMenu(g);
			drawSidePanel(g, 1, false);
			drawSidePanel(g, 2, true);
		}

	}

	private void drawAttackRangeFrame(final Graphics g) {
		if (guardKey3 == GuardTable._BB[3]) {
			MapLevel.drawMap(g);
			drawSortedUnits(g);
			WarChessCanvas.selectedUnit.paintAttackOverlay(g);
			MapLevel.drawCursor(g);
			drawSidePanel(g, 1, false);
			drawSidePanel(g, 2, true);
		}

	}

	/**
	 * Map and sorted units, then both sides' effect layers on top; shared by the attack phase (32)
	 * and the two reply phases (46, 47).
	 */
	private void drawCombatFrame(final Graphics g) {
		if (guardKey5 == GuardTable._BB[5]) {
			MapLevel.drawMap(g);
			drawSortedUnits(g);
			drawPlayerUnits(g);
			drawEnemyUnits(g);
		}

	}

	/**
	 * Strategy list (16): BattleScreen's item panel over the map, with both side panels.
	 */
	private void drawStrategyListFrame(final Graphics g) {
		if (guardKey1 == GuardTable._BB[1]) {
			MapLevel.drawMap(g);
			drawSortedUnits(g);
			BattleScreen.drawItemPanel(g);
			drawSidePanel(g, 1, false);
			drawSidePanel(g, 2, true);
		}

	}

	private void drawWalkFrame(final Graphics g) {
		if (guardKey5 == GuardTable._BB[5]) {
			MapLevel.drawMap(g);
			drawSortedUnits(g);
		}

	}

	/**
	 * Move range (14): the selected unit's reachable cells under the cursor.
	 */
	private void drawMoveRangeFrame(final Graphics g) {
		if (guardKey6 == GuardTable._BB[6]) {
			MapLevel.drawMap(g);
			drawSortedUnits(g);
			WarChessCanvas.selectedUnit.paintMoveOverlay(g);
			MapLevel.drawCursor(g);
			drawSidePanel(g, 1, false);
			drawSidePanel(g, 2, true);
		}

	}

	private void drawCommandMenuFrame(final Graphics g) {
		if (guardKey6 == GuardTable._BB[6]) {
			MapLevel.drawMap(g);
			drawSortedUnits(g);
			MapLevel.drawCursor(g);
			BattleScreen.drawCommandMenu(g);
			drawSidePanel(g, 1, false);
			drawSidePanel(g, 2, true);
		}

	}

	private static void drawStageTwoScreen(final Graphics g) {
		if (guardKey5 == GuardTable._BB[5]) {
			BattleScreen.drawStageTwoScreen(g);
		}

	}

	private static void drawSavePrompt(final Graphics g) {
		if (guardKey4 == GuardTable._BB[4]) {
			BattleScreen.drawSavePrompt(g);
		}

	}

	private static void drawStageScreen(final Graphics g) {
		if (guardKey2 == GuardTable._BB[2]) {
			BattleScreen.drawStageScreen(g);
		}

	}

	private void drawEnemyActionFrame(final Graphics g) {
		if (guardKey5 == GuardTable._BB[5]) {
			MapLevel.drawMap(g);
			drawSortedUnits(g);
			drawPlayerUnits(g);
			drawEnemyUnits(g);
		}

	}

	/**
	 * Enemy phases show map, units and cursor but no info panels.
	 */
	private void drawEnemyWalkFrame(final Graphics g) {
		if (guardKey3 == GuardTable._BB[3]) {
			MapLevel.drawMap(g);
			drawSortedUnits(g);
			MapLevel.drawCursor(g);
		}

	}

	private void drawEnemyChoiceFrame(final Graphics g) {
		if (guardKey1 == GuardTable._BB[1]) {
			MapLevel.drawMap(g);
			drawSortedUnits(g);
			MapLevel.drawCursor(g);
		}

	}

	/**
	 * Base battle frame with map, sorted units, cursor and both info panels; the play menu and
	 * turn-banner frames draw on top of it.
	 */
	private void drawMapControlFrame(final Graphics g) {
		if (guardKey2 == GuardTable._BB[2]) {
			MapLevel.drawMap(g);
			drawSortedUnits(g);
			MapLevel.drawCursor(g);
			BattleScreen.drawUnitInfo(g, true);
			BattleScreen.drawTargetInfo(g, true);
		}

	}

	/**
	 * Victory banner over the map; the banner's end starts the next chapter.
	 */
	private void drawVictoryBannerFrame(final Graphics g) {
		if (guardKey1 == GuardTable._BB[1]) {
			MapLevel.drawMap(g);
			drawSortedUnits(g);
			MapLevel.drawCursor(g);
			this.drawHuihe(g, 2);
		}

	}

	private void drawDefeatBannerFrame(final Graphics g) {
		if (guardKey1 == GuardTable._BB[1]) {
			MapLevel.drawMap(g);
			drawSortedUnits(g);
			MapLevel.drawCursor(g);
			this.drawHuihe(g, 3);
		}

	}

	private void drawRetryPromptFrame(final Graphics g) {
		if (guardKey7 == GuardTable._BB[7]) {
			MapLevel.drawMap(g);
			drawSortedUnits(g);
			MapLevel.drawCursor(g);
			BattleScreen.drawRetryPrompt(g);
		}

	}

	/**
	 * Turn banners are drawn over the full map control frame so the info panels stay visible.
	 */
	private void drawPlayerBannerFrame(final Graphics g) {
		if (guardKey4 == GuardTable._BB[4]) {
			this.drawMapControlFrame(g);
			this.drawHuihe(g, 0);
		}

	}

	/**
	 * Draws the animated selection box from rect.png and restores the full-screen clip afterwards.
	 */
	public static void drawCursorBox(final Graphics g, final int x, final int y) {
		if (guardKey3 == GuardTable._BB[3]) {
			if (WarChessCanvas.rectImage == null) {
				WarChessCanvas.rectImage = loadImage("/rect.png");
			}
			WarChessCanvas.rectAnim.draw(g, WarChessCanvas.rectImage,
					x, y, false);
			resetClip(g);
		}

	}

	public static void resetCeAnim() {
		if (guardKey2 == GuardTable._BB[2]) {
			WarChessCanvas.addCeAnim.setAction(0);
		}
	}

	public static void drawAddCe(final Graphics g, final int x, final int y) {
		if (guardKey6 == GuardTable._BB[6]) {
			if (WarChessCanvas.addCeImage == null) {
				WarChessCanvas.addCeImage = loadImage("/addCe.png");
			}
			WarChessCanvas.addCeAnim
					.draw(g, WarChessCanvas.addCeImage, x, y, false);
		}

	}

	/**
	 * addHp and zhuanzhi both draw with addAnim, so this restarts the shared frame position for
	 * both.
	 */
	public static void resetAddAnim() {
		if (guardKey5 == GuardTable._BB[5]) {
			WarChessCanvas.addAnim.setAction(0);
		}

	}

	public static void drawAddHp(final Graphics g, final int x, final int y,
			final boolean hold) {
		if (guardKey3 == GuardTable._BB[3]) {
			if (WarChessCanvas.addHpImage == null) {
				WarChessCanvas.addHpImage = loadImage("/addHp.png");
			}
			WarChessCanvas.addAnim.draw(g, WarChessCanvas.addHpImage,
					x, y, hold);
		}

	}

	public static void drawZhuanzhi(final Graphics g, final int x, final int y) {
		if (guardKey1 == GuardTable._BB[1]) {
			if (WarChessCanvas.zhuanzhiImage == null) {
				WarChessCanvas.zhuanzhiImage = loadImage("/zhuanzhi.png");
			}
			WarChessCanvas.addAnim.draw(g,
					WarChessCanvas.zhuanzhiImage, x, y, false);
		}

	}

	public static void resetUpLevelAnim() {
		if (guardKey7 == GuardTable._BB[7]) {
			WarChessCanvas.upLevelAnim.setAction(0);
		}
	}

	public static void drawUpLevel(final Graphics g, final int x, final int y) {
		if (guardKey3 == GuardTable._BB[3]) {
			if (WarChessCanvas.upLevelImage == null) {
				WarChessCanvas.upLevelImage = loadImage("/uplevel.png");
			}
			WarChessCanvas.upLevelAnim.draw(g,
					WarChessCanvas.upLevelImage, x, y, false);
		}

	}

	/**
	 * Plays banner n (0 player turn, 1 enemy turn, 2 victory, 3 defeat, drawn from phases 41 to
	 * 44) and, once the animation finishes, performs that banner's transition from inside the draw
	 * pass.
	 */
	private void drawHuihe(final Graphics g, final int n) {
		if (guardKey6 == GuardTable._BB[6]) {
			if (WarChessCanvas.huiheImages == null) {
				WarChessCanvas.huiheImages = new Image[] { loadImage("/huihe0.png"), loadImage("/huihe1.png") };
			}
			if (huiheSelection != n) {
				WarChessCanvas.huiheSelection = n;
				WarChessCanvas.huiheAnim.setAction(huiheSelection);
			}
			WarChessCanvas.huiheAnim.draw(g, WarChessCanvas.huiheImages,
					88, 104, false);
			if (WarChessCanvas.huiheAnim.finished) {
				switch (n) {
				// Player turn start: units on recovery terrain recover first and phase 48 shows it
				// for 11 ticks before map control.
				case 0:
					if (applyUnitTerrain()) {
						changeSubState((byte) 48);
					} else {
						changeSubState((byte) 3);
					}
					break;
				// Enemy turn start: the same recovery step for enemies through phase 49, then the
				// first enemy is chosen in 36.
				case 1:
					if (applyEnemyTerrain()) {
						changeSubState((byte) 49);
					} else {
						changeSubState((byte) 36);
					}
					break;
				// Victory moves to the next chapter; past chapter 9 the ending scroll replaces it.
				// continueAvailable lets the main menu's continue start at chapter 1 later.
				case 2:
					++WarChessCanvas.chapter;
					if (WarChessCanvas.chapter > 9) {
						this.setState((byte) 10);
						return;
					}
					stage = 1;
					this.continueAvailable = true;
					enterBattle();
					changeSubState((byte) 12);
					break;
				// Defeat returns to the main menu at chapter 0.
				case 3:
					menuCursor = 0;
					chapter = 0;
					changeSubState((byte) 3);
					this.resetToTitle();
					break;
				default:
					break;
				}
				// The banner images are dropped after every finished banner and reloaded by the
				// next call.
				huiheImages = null;
				System.gc();
			}
		}

	}

	private void drawEnemyBannerFrame(final Graphics g) {
		if (guardKey5 == GuardTable._BB[5]) {
			this.drawMapControlFrame(g);
			this.drawHuihe(g, 1);
		}

	}

	// ========== 单位绘制 ==========

	private static void drawPlayerUnits(final Graphics g) {
		// Draws only each unit's effect layer; the sprites come from drawSortedUnits.
		if (guardKey6 == GuardTable._BB[6]) {
			for (int i = 0; i < playerUnits.size(); ++i) {
				final Unit p = (Unit) playerUnits
						.elementAt(i);
				p.paintEffects(g);
			}
		}

	}

	private static void drawEnemyUnits(final Graphics g) {
		if (guardKey5 == GuardTable._BB[5]) {
			for (int i = 0; i < enemyUnits.size(); ++i) {
				final EnemyUnit p = (EnemyUnit) enemyUnits
						.elementAt(i);
				p.paintEffects(g);
			}
		}

	}

	/**
	 * Rebuilds drawList from both unit lists every frame, sorts it by row and paints in that
	 * order.
	 */
	private static void drawSortedUnits(final Graphics g) {
		if (guardKey2 == GuardTable._BB[2]) {
			drawList.removeAllElements();
			collectDrawables();
			sortDrawables();
			for (int i = 0; i < drawList.size(); ++i) {
				final CombatUnit p = (CombatUnit) drawList
						.elementAt(i);
				p.paint(g);
			}
		}

	}

	/**
	 * Chapter 0 always shows the plain map behind the bars. Later chapters choose the backdrop
	 * by stage.
	 */
	private void drawRevealFrame(final Graphics g) {
		if (guardKey3 == GuardTable._BB[3]) {
			if (chapter == 0) {
				this.drawMapControlFrame(g);
			} else {
				switch (WarChessCanvas.stage) {
				case 0: {
					drawStageScreen(g);
					break;
				}
				case 1: {
					this.drawMapControlFrame(g);
					break;
				}
				case 2: {
					drawStageTwoScreen(g);
					break;
				}
				default:
					break;
				}
			}
			this.drawTransitionBars(g);
		}

	}

	/**
	 * Cover image with the stage bar: chapter 0 always shows stage 1, later chapters the current
	 * stage.
	 */
	private void drawTransitionCover(final Graphics g) {
		if (guardKey7 == GuardTable._BB[7]) {
			drawCover(g);
			g.setColor(0);
			if (chapter == 0) {
				BattleScreen.drawStageBar(g, false, 1);
				return;
			}
			BattleScreen.drawStageBar(g, false,
					WarChessCanvas.stage);
		}

	}

	/**
	 * Frees the cover and stage images when the transition ends; drawCover reloads the cover when
	 * next needed.
	 */
	private static void releaseCover() {
		if (guardKey5 == GuardTable._BB[5]) {
			WarChessCanvas.coverImage = null;
			BattleScreen.releaseStageImages();
			System.gc();
		}

	}

	/**
	 * Holds the transition for 25 ticks, about two seconds at the 80 ms loop. Only chapter 0 places
	 * units on the map's spawn points. Later chapters recenter only when stage is 1.
	 */
	private void tickTransition() {
		if (guardKey2 == GuardTable._BB[2]) {
			++WarChessCanvas.frameTick;
			if (WarChessCanvas.frameTick >= 25) {
				WarChessCanvas.frameTick = 0;
				if (chapter == 0) {
					placeSavedUnits(MapLevel.getSpawnPoints());
					logPosition();
				} else if (WarChessCanvas.stage == 1) {
					logPosition();
				}
				releaseCover();
				changeSubState((byte) 1);
			}
		}

	}

	/**
	 * Centres the camera on the first party unit and prints its cell to standard output.
	 */
	private static void logPosition() {
		if (guardKey4 == GuardTable._BB[4]) {
			final Unit uc = (Unit) playerUnits
					.firstElement();
			MapLevel.centerOn(uc.tileRow, uc.tileCol);
			System.out.println(new StringBuffer("nSta_R=")
					.append(uc.tileRow).append("nSta_C=").append(uc.tileCol)
					.toString());
		}

	}

	/**
	 * Draws tileColumns + 1 bars of width transitionWidth, one every tileSize pixels from x 0.
	 * With 12 columns that is 13 bars up to x 180, and as the width falls from 15 to 1 the gaps
	 * open onto the frame beneath.
	 */
	private void drawTransitionBars(final Graphics g) {
		if (guardKey1 == GuardTable._BB[1]) {
			g.setColor(0);
			for (int i = 0; i <= this.tileColumns; ++i) {
				g.fillRect(0 + i * this.tileSize, 0,
						this.transitionWidth, 208);
			}
		}

	}

	/**
	 * At one pixel per tick the reveal takes 15 ticks, about 1.2 s, from width 15.
	 */
	private void tickSlide() {
		if (guardKey2 == GuardTable._BB[2]) {
			--this.transitionWidth;
			if (this.transitionWidth <= 0) {
				this.transitionWidth = this.tileSize;
				// Chapter 0 and stage 1 go on to the player banner (41), and stage 0 goes to the
				// stage screen (6). Any other value leaves subState at 1, so the slide runs again.
				if (chapter != 0) {
					switch (WarChessCanvas.stage) {
					case 0: {
						changeSubState((byte) 6);
						return;
					}
					case 1: {
						break;
					}
					default:
						return;
					}
				}
				changeSubState((byte) 41);
			}
		}

	}

	/**
	 * Puts the first party unit on the start cell of chapters 0 to 4; later chapters keep its
	 * cell. It also restores the reveal bars to full width for the coming transition.
	 */
	private void setStartPosition() {
		if (guardKey7 == GuardTable._BB[7]) {
			final Unit uc = (Unit) playerUnits
					.firstElement();
			switch (chapter) {
			case 0: {
				uc.tileRow = 4;
				uc.tileCol = 12;
				break;
			}
			case 1: {
				uc.tileRow = 13;
				uc.tileCol = 1;
				break;
			}
			case 2: {
				uc.tileRow = 18;
				uc.tileCol = 13;
				break;
			}
			case 3: {
				uc.tileRow = 19;
				uc.tileCol = 14;
				break;
			}
			case 4: {
				uc.tileRow = 19;
				uc.tileCol = 14;
				break;
			}
			default:
				break;
			}
			this.transitionWidth = this.tileSize;
		}

	}

	/**
	 * Picks the chapter's story text and resets scrollY to 104. Chapters 3 and 4 have no story and
	 * go straight into battle; as this runs inside setState(9), the nested setState(3) leaves
	 * state at 3.
	 */
	private void loadScrollText() {
		if (guardKey1 == GuardTable._BB[1]) {
			WarChessCanvas.scrollY = 104;
			WarChessCanvas.scrollLines = null;
			switch (WarChessCanvas.chapter) {
			case 0: {
				WarChessCanvas.scrollLines = splitLines(prologueText, 176);
				break;
			}
			case 1: {
				WarChessCanvas.scrollLines = splitLines(storyPart3, 176);
				break;
			}
			case 2: {
				WarChessCanvas.scrollLines = splitLines(storyPart4, 176);
				break;
			}
			case 3:
			case 4: {
				this.setState((byte) 3);
				changeSubState((byte) 12);
				break;
			}
			case 5: {
				WarChessCanvas.scrollLines = splitLines(storyPart5, 176);
				break;
			}
			case 6: {
				WarChessCanvas.scrollLines = splitLines(storyPart6, 176);
				break;
			}
			case 7: {
				WarChessCanvas.scrollLines = splitLines(storyPart7, 176);
				break;
			}
			case 8: {
				WarChessCanvas.scrollLines = splitLines(storyPart8, 176);
				break;
			}
			case 9: {
				WarChessCanvas.scrollLines = splitLines(storyPart9, 176);
				break;
			}
			default:
				break;
			}
		}

	}

	/**
	 * Loading screen: load.png above a bar whose fill grows two pixels per frameTick, reaching 120
	 * pixels at the 60 that tickCountdown waits for.
	 */
	private void drawLoading(final Graphics g) {
		if (guardKey0 == GuardTable._BB[0]) {
			if (this.loadingImage == null) {
				this.loadingImage = loadImage("/load.png");
			}
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			// The bottom centre of the image sits at (88, 99), just above the bar.
			g.drawImage(this.loadingImage, 88, 99, Graphics.BOTTOM | Graphics.HCENTER);
			g.setColor(16777214);
			g.fillRect(0, 101, 176, 5);
			g.setColor(13369344);
			g.fillRect(0, 102, WarChessCanvas.frameTick * 2, 3);
		}

	}

	/**
	 * Ending text over over.png. Only lines whose top lies within one font height of the screen
	 * are drawn.
	 */
	private void drawOverScroll(final Graphics g) {
		if (guardKey2 == GuardTable._BB[2]) {
			if (this.overImage == null) {
				this.overImage = loadImage("/over.png");
			}
			g.drawImage(this.overImage, 0, 0, 0);
			g.setColor(0);
			for (int i = 0; i < WarChessCanvas.overLines.length; ++i) {
				WarChessCanvas.lineY = WarChessCanvas.scrollY + i * getFontHeight();
				if (WarChessCanvas.lineY > -getFontHeight()
						&& WarChessCanvas.lineY < 208 + getFontHeight()) {
					g.drawString(WarChessCanvas.overLines[i], 0,
							WarChessCanvas.lineY, 0);
				}
			}
		}

	}

	/**
	 * Story text over the cover, with the same visibility test as drawOverScroll.
	 */
	private void drawScrollText(final Graphics g) {
		if (guardKey0 == GuardTable._BB[0]) {
			drawCover(g);
			g.setColor(0);
			for (int i = 0; i < WarChessCanvas.scrollLines.length; ++i) {
				WarChessCanvas.lineY = WarChessCanvas.scrollY + i * getFontHeight();
				if (WarChessCanvas.lineY > -getFontHeight()
						&& WarChessCanvas.lineY < 208 + getFontHeight()) {
					g.drawString(WarChessCanvas.scrollLines[i], 0,
							WarChessCanvas.lineY, 0);
				}
			}
		}

	}

	/**
	 * Moves the story up one pixel per tick and ends once scrollY is below minus half the line
	 * count times the font height. Example: 6 lines with a 13-pixel font end below -39, 144 ticks
	 * after starting at 104. Battle then begins in phase 2, which the next draw turns into the
	 * transition.
	 */
	private void tickScroll() {
		if (guardKey4 == GuardTable._BB[4]) {
			--WarChessCanvas.scrollY;
			if (WarChessCanvas.scrollY < -((WarChessCanvas.scrollLines.length >> 1)
					* getFontHeight())) {
				this.loadScrollText();
				this.setState((byte) 3);
				changeSubState((byte) 2);
			}
		}

	}

	/**
	 * Same end test for the ending text; then scrollY is reset and startLevel builds a new game
	 * and shows the main menu.
	 */
	private void tickOver() {
		if (guardKey6 == GuardTable._BB[6]) {
			--WarChessCanvas.scrollY;
			if (WarChessCanvas.scrollY < -((WarChessCanvas.overLines.length >> 1)
					* getFontHeight())) {
				WarChessCanvas.scrollY = 104;
				this.startLevel();
			}
		}

	}

	private void drawCreditsText(final Graphics g) {
		if (guardKey3 == GuardTable._BB[3]) {
			drawCover(g);
			drawTextList(g, creditLines);
			this.drawSidePanel(g, 2, false);
		}

	}

	/**
	 * Cover, the intro page and side panel frame 2 in the bottom right corner.
	 */
	private void drawIntroText(final Graphics g) {
		if (guardKey2 == GuardTable._BB[2]) {
			drawCover(g);
			drawTextList(g, introLines);
			this.drawSidePanel(g, 2, false);
		}

	}

	/**
	 * Shows soundon.png or soundclose.png centred according to soundOn, with side panel frame 1
	 * bottom left and frame 0 bottom right.
	 */
	private void drawSoundToggle(final Graphics g) {
		if (guardKey0 == GuardTable._BB[0]) {
			drawCover(g);
			if (soundOn) {
				if (WarChessCanvas.soundOnImage == null) {
					WarChessCanvas.soundOnImage = loadImage("/soundon.png");
				}
				g.drawImage(WarChessCanvas.soundOnImage, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
			} else {
				if (WarChessCanvas.soundOffImage == null) {
					WarChessCanvas.soundOffImage = loadImage("/soundclose.png");
				}
				g.drawImage(WarChessCanvas.soundOffImage, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
			}
			this.drawSidePanel(g, 1, true);
			this.drawSidePanel(g, 0, false);
		}

	}

	/**
	 * Cover with pause.png centred; drawState shows it in place of every other screen while
	 * paused.
	 */
	private void drawPause(final Graphics g) {
		if (guardKey1 == GuardTable._BB[1]) {
			if (WarChessCanvas.pauseImage == null) {
				WarChessCanvas.pauseImage = loadImage("/pause.png");
			}
			drawCover(g);
			g.drawImage(WarChessCanvas.pauseImage, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
			this.drawSidePanel(g, 2, true);
		}

	}

	/**
	 * xgf.png holds three equal frames side by side. The clip opens a one-frame window in the
	 * bottom left or right corner and the image is shifted left by frame * w so the chosen frame
	 * fills it. Example with a 90-pixel image: w = 30, and frame 2 on the right is drawn at x 86,
	 * showing image columns 60 to 89 at 146 to 176.
	 */
	private void drawSidePanel(final Graphics g, final int frame,
			final boolean left) {
		if (guardKey0 == GuardTable._BB[0]) {
			if (this.sidePanelImage == null) {
				this.sidePanelImage = loadImage("/xgf.png");
			}
			final int w = getImageWidth(this.sidePanelImage) / 3;
			final int h = getImageHeight(this.sidePanelImage);
			if (left) {
				g.setClip(0, 208 - h, w, h);
				g.drawImage(this.sidePanelImage, 0 - frame * w, 208 - h, 0);
			} else {
				g.setClip(176 - w, 208 - h, w, h);
				g.drawImage(this.sidePanelImage, 176 - w - frame * w, 208 - h,
						0);
			}
			resetClip(g);
		}

	}

	/**
	 * Frees the main menu, side panel and sound images before a game starts; each reloads lazily
	 * when its screen is drawn again.
	 */
	private void releaseImages() {
		if (guardKey4 == GuardTable._BB[4]) {
			this.menuImage = null;
			this.yingziImage = null;
			this.gameNameImage = null;
			this.bottomImage = null;
			this.sidePanelImage = null;
			soundOnImage = null;
			soundOffImage = null;
			System.gc();
		}

	}

	/**
	 * Frees the logo image once the logo phase ends.
	 */
	private void releaseNumImage() {
		if (guardKey1 == GuardTable._BB[1]) {
			this.logoImage = null;
			System.gc();
		}

	}

	/**
	 * animIndex moves on every 15 ticks. When it would pass logoSteps.length - 2 (at 2, after 30
	 * ticks, about 2.4 s) the counters reset and the main menu opens, so logo steps 0 and 1 are
	 * shown.
	 */
	private void tickLogo() {
		if (guardKey0 == GuardTable._BB[0]) {
			++WarChessCanvas.frameTick;
			if (WarChessCanvas.frameTick % 15 == 0) {
				++WarChessCanvas.animIndex;
				if (WarChessCanvas.animIndex > this.logoSteps.length - 2) {
					WarChessCanvas.frameTick = 0;
					WarChessCanvas.animIndex = 0;
					this.setState((byte) 2);
					this.releaseNumImage();
				}
			}
		}

	}

	/**
	 * menuFrame becomes 1 at tick 2 and 2 at tick 4; at tick 6 it reaches 3 and both counters wrap
	 * to 0.
	 */
	private void tickMenu() {
		if (guardKey0 == GuardTable._BB[0]) {
			++this.menuTick;
			if (this.menuTick % 2 == 0) {
				++this.menuFrame;
			}
			if (this.menuFrame > 2) {
				this.menuFrame = 0;
				this.menuTick = 0;
			}
		}

	}

	// ========== 封面/主菜单管理 ==========

	private static void drawCover(final Graphics g) {
		// cover.png stays cached until releaseCover or unpausing drops it.
		if (guardKey6 == GuardTable._BB[6]) {
			if (WarChessCanvas.coverImage == null) {
				WarChessCanvas.coverImage = loadImage("/cover.png");
			}
			g.drawImage(WarChessCanvas.coverImage, 0, 0, 0);
		}

	}

	/**
	 * menu.png is cut into menuActions.length + 1 strips of height d. The clip shows one strip
	 * beside the bottom image and the menu image is raised by d * animIndex so the selected row
	 * appears. Example: a 120-pixel-high image gives d = 20, and row 2 raises it 40 pixels.
	 */
	private void drawMainMenu(final Graphics g) {
		if (guardKey0 == GuardTable._BB[0]) {
			if (this.menuImage == null) {
				this.menuImage = loadImage("/menu.png");
			}
			if (this.yingziImage == null) {
				this.yingziImage = loadImage("/yingzi.png");
			}
			if (this.gameNameImage == null) {
				this.gameNameImage = loadImage("/gameName.png");
			}
			if (this.bottomImage == null) {
				this.bottomImage = loadImage("/bottom.png");
			}
			drawCover(g);
			g.drawImage(this.yingziImage, 0, 0, 0);
			g.drawImage(this.gameNameImage, 88, 0, Graphics.TOP | Graphics.HCENTER);
			final int d = getImageHeight(this.menuImage)
					/ (WarChessCanvas.menuActions.length + 1);
			final int x = getImageWidth(this.menuImage);
			// y holds the left x of bottom.png: its width plus a quarter more, measured back from
			// the right edge.
			final int y = 176 - getImageWidth(this.bottomImage)
					- (getImageWidth(this.bottomImage) >> 2);
			final int y2 = 208 - getImageHeight(this.bottomImage);
			g.drawImage(this.bottomImage, y, y2, 0);
			g.setClip(5 + y + (getImageWidth(this.bottomImage) >> 2),
					y2 + (getImageHeight(this.bottomImage) >> 1) - 5, x, d);
			g.drawImage(this.menuImage,
					y + 5 + (getImageWidth(this.bottomImage) >> 2), y2 - 5
							+ (getImageHeight(this.bottomImage) >> 1)
							- d * WarChessCanvas.animIndex, 0);
			resetClip(g);
		}

	}

	// ========== 状态更新 ==========

	private void tickState() {
		// States 5, 6 and 7 have no per-tick work and only redraw.
		if (guardKey0 == GuardTable._BB[0]) {
			switch (state) {
			case 0: {
				this.tickLogo();
				break;
			}
			case 2: {
				this.tickMenu();
				break;
			}
			case 3: {
				this.tickSubState();
				break;
			}
			case 9: {
				this.tickScroll();
				break;
			}
			case 10: {
				this.tickOver();
				break;
			}
			case 53: {
				this.tickCountdown();
				break;
			}
			default:
				break;
			}
		}

	}

	/**
	 * Opens the main menu when frameTick equals 60; this method does not advance frameTick itself.
	 */
	private void tickCountdown() {
		if (guardKey1 == GuardTable._BB[1]) {
			if (WarChessCanvas.frameTick == 60) {
				WarChessCanvas.frameTick = 0;
				this.setState((byte) 2);
			}
		}

	}

	/**
	 * Clips a centred band logoSteps[animIndex] high and draws logo.png raised by
	 * logoYOffsets[animIndex]. Step 0: band 85 high at y 61 showing image rows 0 to 84. Step 1:
	 * band 135 high at y 36, image at y -44, showing rows 80 to 214.
	 */
	private void drawLogo(final Graphics g) {
		if (guardKey1 == GuardTable._BB[1]) {
			if (this.logoImage == null) {
				this.logoImage = loadImage("/logo.png");
			}
			fillBackground(g, 16777215);
			g.setClip(
					176 - getImageWidth(this.logoImage) >> 1,
					208 - this.logoSteps[WarChessCanvas.animIndex] >> 1,
					getImageWidth(this.logoImage),
					this.logoSteps[WarChessCanvas.animIndex]);
			g.drawImage(
					this.logoImage,
					176 - getImageWidth(this.logoImage) >> 1,
					(208 - this.logoSteps[WarChessCanvas.animIndex] >> 1)
							- this.logoYOffsets[WarChessCanvas.animIndex], 0);
			resetClip(g);
		}

	}

	/**
	 * Per-tick work of each battle phase. Timed phases count frameTick and move on once it passes
	 * a limit: above 10 means on the 11th tick, about 0.9 s at 80 ms.
	 */
	private void tickSubState() {
		if (guardKey1 == GuardTable._BB[1]) {
			switch (subState) {
			case 1: {
				this.tickSlide();
				return;
			}
			// Map control moves the cursor while a direction is held and advances the HUD slide
			// animations.
			case 3: {
				applyDirection();
				BattleScreen.updateMenuSlide();
				BattleScreen.updateInfoSlide();
				return;
			}
			case 12: {
				this.tickTransition();
				return;
			}
			case 13: {
				BattleScreen.updateRightSlide();
				return;
			}
			// Range-picking phases move the cursor without refreshing the info panels.
			case 14:
			case 15:
			case 21: {
				handleDirection();
				return;
			}
			// 18 and 24 end the selected unit's action and return to map control, whose entry may
			// start the enemy turn.
			case 18:
			case 24: {
				finishTurn();
				return;
			}
			case 19: {
				WarChessCanvas.selectedUnit.stepAlongPath();
				return;
			}
			case 20: {
				BattleScreen.updateLeftSlide();
				return;
			}
			case 29: {
				applyDirection();
				return;
			}
			// After a skill (entered from handleSkillRangeKey), selectedUnit's opponent may answer.
			// It does so only if it is still alive and can reach selectedUnit; in that case 46 lets
			// the counter play out, otherwise the game returns to map control (3).
			case 30: {
				++WarChessCanvas.frameTick;
				if (WarChessCanvas.frameTick > 10) {
					WarChessCanvas.frameTick = 0;
					if (WarChessCanvas.selectedUnit.isExtendedSkill()) {
						WarChessCanvas.selectedUnit.setStance(0);
						if (WarChessCanvas.selectedUnit.opponent.getHealth() > 0) {
							if (WarChessCanvas.selectedUnit.opponent
									.canAttack(WarChessCanvas.selectedUnit)) {
								WarChessCanvas.selectedUnit.opponent
										.counterAttack(WarChessCanvas.selectedUnit);
								changeSubState((byte) 46);
								return;
							}
							WarChessCanvas.selectedUnit.opponent.setStance(0);
							changeSubState((byte) 3);
							return;
						}
						changeSubState((byte) 3);
						return;
					}
					changeSubState((byte) 3);
					return;
				}
				break;
			}
			// The same follow-up after a normal attack (32), except that no isExtendedSkill check is
			// made first.
			case 32: {
				++WarChessCanvas.frameTick;
				if (WarChessCanvas.frameTick > 10) {
					WarChessCanvas.frameTick = 0;
					WarChessCanvas.selectedUnit.setStance(0);
					if (WarChessCanvas.selectedUnit.opponent.getHealth() > 0) {
						if (WarChessCanvas.selectedUnit.opponent
								.canAttack(WarChessCanvas.selectedUnit)) {
							WarChessCanvas.selectedUnit.opponent
									.counterAttack(WarChessCanvas.selectedUnit);
							changeSubState((byte) 46);
							return;
						}
						WarChessCanvas.selectedUnit.opponent.setStance(0);
						changeSubState((byte) 3);
						return;
					}
					changeSubState((byte) 3);
					return;
				}
				break;
			}
			case 36: {
				startNextEnemy();
				return;
			}
			// After a 5-tick pause a null target means startNextEnemy found nothing for that
			// enemy, so the next enemy is tried.
			case 37: {
				++WarChessCanvas.frameTick;
				if (WarChessCanvas.frameTick > 5) {
					WarChessCanvas.frameTick = 0;
					if (WarChessCanvas.selectedTarget == null) {
						changeSubState((byte) 36);
						return;
					}
					// actsInPlace 0 means the enemy walks its path first (38) before acting. Otherwise
					// it acts on the spot (40).
					if (WarChessCanvas.selectedTarget.actsInPlace == 0) {
						WarChessCanvas.selectedTarget.computePath();
						changeSubState((byte) 38);
						return;
					}
					WarChessCanvas.selectedTarget.act();
					changeSubState((byte) 40);
					return;
				}
				break;
			}
			case 38: {
				WarChessCanvas.selectedTarget.stepAlongPath();
				return;
			}
			// 39 follows the enemy's walk: a 2-tick pause before it acts.
			case 39: {
				++WarChessCanvas.frameTick;
				if (WarChessCanvas.frameTick > 2) {
					WarChessCanvas.frameTick = 0;
					WarChessCanvas.selectedTarget.act();
					changeSubState((byte) 40);
					return;
				}
				break;
			}
			case 40: {
				++WarChessCanvas.frameTick;
				if (WarChessCanvas.frameTick > 10) {
					WarChessCanvas.frameTick = 0;
					WarChessCanvas.selectedTarget.setStance(0);
					// The enemy is marked done before its target may reply, so the next pass
					// through 36 skips it.
					WarChessCanvas.selectedTarget.setDone(true);
					// enemyHealing is set only when the heal branch of startNextEnemy chose this
					// enemy, so only then does the healTarget's animation need resetting.
					if (WarChessCanvas.enemyHealing) {
						WarChessCanvas.selectedTarget.healTarget.setStance(0);
					}
					// targetUnit gets a retaliation (47) only when it still has health and can be
					// hit back. Otherwise it returns to its idle stance and the next enemy is
					// processed.
					if (WarChessCanvas.selectedTarget.targetUnit != null
							&& WarChessCanvas.selectedTarget.targetUnit.getHealth() > 0) {
						if (WarChessCanvas.selectedTarget.targetUnit
								.canRetaliateAgainst(WarChessCanvas.selectedTarget)) {
							WarChessCanvas.selectedTarget.targetUnit
									.retaliate(WarChessCanvas.selectedTarget);
							changeSubState((byte) 47);
							return;
						}
						WarChessCanvas.selectedTarget.targetUnit.setStance(0);
					}
					setSelectedTarget(null);
					changeSubState((byte) 36);
					return;
				}
				break;
			}
			// Banner phases do no ticking; drawHuihe moves on when the banner finishes.
			case 41:
			case 42: {
				return;
			}
			case 46: {
				++WarChessCanvas.frameTick;
				if (WarChessCanvas.frameTick > 10) {
					WarChessCanvas.frameTick = 0;
					changeSubState((byte) 3);
					return;
				}
				break;
			}
			// 47 lets the retaliation show for 11 ticks, then resets both stances and moves to the
			// next enemy.
			case 47: {
				++WarChessCanvas.frameTick;
				if (WarChessCanvas.frameTick > 10) {
					WarChessCanvas.selectedTarget.setStance(0);
					WarChessCanvas.selectedTarget.targetUnit.setStance(0);
					WarChessCanvas.frameTick = 0;
					setSelectedTarget(null);
					changeSubState((byte) 36);
				}
				break;
			}
			case 48: {
				++WarChessCanvas.frameTick;
				if (WarChessCanvas.frameTick > 10) {
					WarChessCanvas.frameTick = 0;
					changeSubState((byte) 3);
					return;
				}
				break;
			}
			case 49: {
				++WarChessCanvas.frameTick;
				if (WarChessCanvas.frameTick > 10) {
					WarChessCanvas.frameTick = 0;
					changeSubState((byte) 36);
					return;
				}
				break;
			}
			default:
				break;
			}
		}

	}

	/**
	 * Moves the cursor one step per tick in the held direction, without refreshing the info panels
	 * as applyDirection does.
	 */
	private static void handleDirection() {
		if (guardKey2 == GuardTable._BB[2]) {
			switch (WarChessCanvas.dirCode) {
			case 1: {
				MapLevel.moveUp();
				break;
			}
			case 2: {
				MapLevel.moveDown();
				break;
			}
			case 3: {
				MapLevel.moveLeft();
				break;
			}
			case 4: {
				MapLevel.moveRight();
				break;
			}
			default:
				break;
			}
		}

	}

	/**
	 * Takes the first enemy in list order that has not acted, centres the camera on it and decides
	 * its action. Every branch enters 37; a null selectedTarget there means the enemy was marked
	 * done and is skipped. When every enemy has acted the loop finds nothing and no phase change
	 * happens here.
	 */
	private static void startNextEnemy() {
		if (guardKey6 == GuardTable._BB[6]) {
			for (int i = 0; i < enemyUnits.size(); ++i) {
				final EnemyUnit e = (EnemyUnit) enemyUnits
						.elementAt(i);
				if (!e.isDone()) {
					if (WarChessCanvas.enemyHealing) {
						WarChessCanvas.enemyHealing = false;
					}
					MapLevel.centerOn(e.tileRow, e.tileCol);
					// Branch order matters. A kind-four unit with enough strategy points for its
					// skill-1 cost tries its skill targets among the players. A kind-five unit
					// tries its heal targets over the enemy list. Everything else tries plain
					// attack targets among the players.
					if (e.isKindFour()
							&& e.getStrategyPoints() >= SkillEffects
									.getCost(e.getSkillAt(1))) {
						if (RangeMarker.markSkillTargets(e,
								playerUnits)) {
							setSelectedTarget(e);
							changeSubState((byte) 37);
						} else {
							e.setDone(true);
							setSelectedTarget(null);
							changeSubState((byte) 37);
						}
					} else if (e.isKindFive()
							&& e.getStrategyPoints() >= SkillEffects
									.getCost(e.getSkillAt(0))) {
						if (RangeMarker.markHealTargets(e,
								enemyUnits)) {
							WarChessCanvas.enemyHealing = true;
							setSelectedTarget(e);
							changeSubState((byte) 37);
						} else {
							e.setDone(true);
							setSelectedTarget(null);
							changeSubState((byte) 37);
						}
					} else if (RangeMarker.markAttackTargets(e,
							playerUnits)) {
						setSelectedTarget(e);
						changeSubState((byte) 37);
					} else {
						e.setDone(true);
						setSelectedTarget(null);
						changeSubState((byte) 37);
					}
					return;
				}
			}
		}

	}

	private static void finishTurn() {
		if (guardKey4 == GuardTable._BB[4]) {
			WarChessCanvas.selectedUnit.setDone(true);
			changeSubState((byte) 3);
		}

	}

	/**
	 * After each cursor step both info panels show whatever player and enemy now stand under the
	 * cursor, or null.
	 */
	private static void applyDirection() {
		if (guardKey2 == GuardTable._BB[2]) {
			switch (WarChessCanvas.dirCode) {
			case 1: {
				MapLevel.moveUp();
				BattleScreen.setUnitInfo(findSelectedPlayer());
				BattleScreen.setTargetInfo(findSelectedEnemy());
				break;
			}
			case 2: {
				MapLevel.moveDown();
				BattleScreen.setUnitInfo(findSelectedPlayer());
				BattleScreen.setTargetInfo(findSelectedEnemy());
				break;
			}
			case 3: {
				MapLevel.moveLeft();
				BattleScreen.setUnitInfo(findSelectedPlayer());
				BattleScreen.setTargetInfo(findSelectedEnemy());
				break;
			}
			case 4: {
				MapLevel.moveRight();
				BattleScreen.setUnitInfo(findSelectedPlayer());
				BattleScreen.setTargetInfo(findSelectedEnemy());
				break;
			}
			default:
				break;
			}
		}

	}

	public static void clearEnemyUnits() {
		if (guardKey0 == GuardTable._BB[0]) {
			WarChessCanvas.enemyUnits.removeAllElements();
		}

	}

	public static Vector getEnemyUnits() {
		if (guardKey0 == GuardTable._BB[0]) {
			return WarChessCanvas.enemyUnits;
		}
		return null;
	}

	/**
	 * Throws for an index outside the party, as Vector.elementAt does.
	 */
	public static Unit getPlayerUnit(final int n) {
		if (guardKey7 == GuardTable._BB[7]) {
			return (Unit) WarChessCanvas.playerUnits
					.elementAt(n);
		}
		return null;
	}

	/**
	 * First player whose cell is under the cursor, or null.
	 */
	private static Unit findSelectedPlayer() {
		if (guardKey3 == GuardTable._BB[3]) {
			for (int i = 0; i < playerUnits.size(); ++i) {
				final Unit p = (Unit) playerUnits
						.elementAt(i);
				if (MapLevel.isCursorAt(p.tileRow, p.tileCol)) {
					return p;
				}
			}
		}
		return null;
	}

	private static void setSelectedTarget(final EnemyUnit sc) {
		if (guardKey6 == GuardTable._BB[6]) {
			WarChessCanvas.selectedTarget = sc;
		}
	}

	private static EnemyUnit findSelectedEnemy() {
		if (guardKey1 == GuardTable._BB[1]) {
			for (int i = 0; i < enemyUnits.size(); ++i) {
				final EnemyUnit e = (EnemyUnit) enemyUnits
						.elementAt(i);
				if (MapLevel.isCursorAt(e.tileRow, e.tileCol)) {
					return e;
				}
			}
		}
		return null;
	}

	public static int getPlayerCount() {
		if (guardKey1 == GuardTable._BB[1]) {
			return WarChessCanvas.playerUnits.size();
		}
		return 0;
	}

	/**
	 * First player whose isAt matches the cell, or null; findEnemyAt below works the same way on
	 * enemies.
	 */
	public static Unit findPlayerAt(final int row, final int col) {
		if (guardKey1 == GuardTable._BB[1]) {
			for (int i = 0; i < playerUnits.size(); ++i) {
				final Unit p = (Unit) playerUnits
						.elementAt(i);
				if (p.isAt(row, col)) {
					return p;
				}
			}
		}
		return null;
	}

	public static EnemyUnit findEnemyAt(final int row, final int col) {
		if (guardKey0 == GuardTable._BB[0]) {
			for (int i = 0; i < enemyUnits.size(); ++i) {
				final EnemyUnit e = (EnemyUnit) enemyUnits
						.elementAt(i);
				if (e.isAt(row, col)) {
					return e;
				}
			}
		}
		return null;
	}

	/**
	 * Phases without a case here, such as walking, combat, the enemy turn, banners and
	 * transitions, ignore keys.
	 */
	private void handleSubStateKey(final int key) {
		if (guardKey6 == GuardTable._BB[6]) {
			switch (subState) {
			case 2: {
				this.handleDialogKey(key);
				break;
			}
			case 3: {
				this.handleMapControlKey(key);
				break;
			}
			case 4: {
				this.handlePauseMenuKey(key);
				break;
			}
			case 13: {
				this.handleCommandMenuKey(key);
				break;
			}
			case 14: {
				this.handleMoveRangeKey(key);
				break;
			}
			case 15: {
				this.handleAttackRangeKey(key);
				break;
			}
			case 16: {
				this.handleStrategyListKey(key);
				break;
			}
			case 20: {
				this.handleAfterMoveMenuKey(key);
				break;
			}
			case 21: {
				this.handleAfterMoveAttackKey(key);
				break;
			}
			case 29: {
				this.handleSkillRangeKey(key);
				break;
			}
			case 45: {
				this.handleRetryPromptKey(key);
				break;
			}
			case 50: {
				this.handleEndTurnPromptKey(key);
				break;
			}
			case 52: {
				this.handleSavePromptKey(key);
				break;
			}
			default:
				break;
			}

		}

	}

	/**
	 * getGameAction throws for key codes that are not valid game keys. The catch leaves action at
	 * 0, so such keys fall through to the raw key-code checks.
	 */
	private void handlePauseMenuKey(final int key) {
		if (guardKey7 == GuardTable._BB[7]) {
			int action = 0;

			try {
				action = getGameAction(key);
			} catch (final Exception e) {
				e.printStackTrace();
			}

			switch (action) {
			case UP: {
				--menuCursor;
				if (menuCursor < 0) {
					menuCursor = WarChessCanvas.pauseMenuItems.length - 1;
				}
				break;
			}
			case DOWN: {
				++menuCursor;
				if (menuCursor > WarChessCanvas.pauseMenuItems.length - 1) {
					menuCursor = 0;
				}
				break;
			}
			default:
				break;
			}
			// FIRE or key code 22 confirms, as in most handlers here.
			if (action == FIRE || Math.abs(key) == 22) {
				switch (menuCursor) {
				case 0: {
					changeSubState((byte) 3);
					return;
				}
				case 1: {
					menuCursor = 0;
					changeSubState((byte) 12);
					this.resetToTitle();
					return;
				}
				case 2: {
					this.setState((byte) 8);
					break;
				}
				default:
					break;
				}
			}
		}

	}

	/**
	 * Key code 21 puts the unit back at its walk start cell and restores the cursor and camera saved
	 * on entering 13.
	 */
	private void handleAfterMoveMenuKey(final int key) {
		if (guardKey1 == GuardTable._BB[1]) {
			int action = 0;

			try {
				action = getGameAction(key);
			} catch (final Exception e) {
				e.printStackTrace();
			}

			switch (action) {
			case UP: {
				BattleScreen.movePreviousCommand();
				break;
			}
			case DOWN: {
				BattleScreen.moveNextCommand();
				break;
			}
			default:
				break;
			}
			if (action == FIRE || Math.abs(key) == 22) {
				BattleScreen.confirmCommand();
			}
			if (Math.abs(key) == 21) {
				WarChessCanvas.selectedUnit.moveBackToWalkStart();
				BattleScreen.resetMenuCursor();
				MapLevel.restoreSelection();
				MapLevel.restoreCamera();
				changeSubState((byte) 13);
			}
		}

	}

	/**
	 * Attack after moving: the same target test as handleAttackRangeKey, but key code 21 steps
	 * back to the after-move menu (20) instead of the command menu.
	 */
	private void handleAfterMoveAttackKey(final int key) {
		if (guardKey7 == GuardTable._BB[7]) {
			int action = 0;

			try {
				action = getGameAction(key);
			} catch (final Exception e) {
				e.printStackTrace();
			}

			switch (action) {
			case UP: {
				WarChessCanvas.dirCode = 1;
				break;
			}
			case LEFT: {
				WarChessCanvas.dirCode = 3;
				break;
			}
			case RIGHT: {
				WarChessCanvas.dirCode = 4;
				break;
			}
			case DOWN: {
				WarChessCanvas.dirCode = 2;
				break;
			}
			default:
				break;
			}
			if (action == FIRE || Math.abs(key) == 22) {
				// The cursor's tileY and tileX go in as row and column. An enemy under the cursor
				// inside attack range is required; otherwise FIRE does nothing.
				final EnemyUnit e = findEnemyAt(MapLevel.tileY,
						MapLevel.tileX);
				if (e == null
						|| !WarChessCanvas.selectedUnit.inAttackRange(
								MapLevel.tileY, MapLevel.tileX)) {
					return;
				}
				WarChessCanvas.selectedUnit.attack(e);
				WarChessCanvas.selectedUnit.setDone(true);
				changeSubState((byte) 32);
			}
			if (Math.abs(key) == 21) {
				changeSubState((byte) 20);
			}
		}

	}

	/**
	 * Choice 0 saves first; any choice then sets up the chapter and starts its story. saveGame
	 * writes nothing in chapter 0.
	 */
	private void handleSavePromptKey(final int key) {
		if (guardKey7 == GuardTable._BB[7]) {
			int action = 0;

			try {
				action = getGameAction(key);
			} catch (final Exception e) {
				e.printStackTrace();
			}

			switch (action) {
			case LEFT: {
				BattleScreen.moveCursorPrevious();
				break;
			}
			case RIGHT: {
				BattleScreen.moveCursorNext();
				break;
			}
			default:
				break;
			}
			if (action == FIRE || Math.abs(key) == 22) {
				switch (BattleScreen.getMenuCursor()) {
				case 0: {
					saveGame();
					break;
				}
				default:
					break;
				}
				this.openChapterSetup();
				BattleScreen.resetMenuCursor();
			}
		}

	}

	/**
	 * Choice 0 returns to the main menu; choice 1 replays the current chapter through enterBattle.
	 */
	private void handleRetryPromptKey(final int key) {
		if (guardKey0 == GuardTable._BB[0]) {
			int action = 0;

			try {
				action = getGameAction(key);
			} catch (final Exception e) {
				e.printStackTrace();
			}

			switch (action) {
			case LEFT: {
				BattleScreen.moveCursorLeft();
				break;
			}
			case RIGHT: {
				BattleScreen.moveCursorRight();
				break;
			}
			default:
				break;
			}
			if (action == FIRE || Math.abs(key) == 22) {
				switch (BattleScreen.getMenuCursor()) {
				case 0: {
					this.resetToTitle();
					break;
				}
				case 1: {
					this.enterBattle();
					break;
				}
				default:
					break;
				}
				BattleScreen.resetMenuCursor();
			}
		}

	}

	/**
	 * Choice 0 ends the player turn: enemies become ready, every player is marked done and the
	 * enemy banner (42) plays. Choice 1 returns to map control.
	 */
	private void handleEndTurnPromptKey(final int key) {
		if (guardKey7 == GuardTable._BB[7]) {
			int action = 0;

			try {
				action = getGameAction(key);
			} catch (final Exception e) {
				e.printStackTrace();
			}

			switch (action) {
			case LEFT: {
				BattleScreen.moveCursorUp();
				break;
			}
			case RIGHT: {
				BattleScreen.moveCursorDown();
				break;
			}
			default:
				break;
			}
			if (action == FIRE || Math.abs(key) == 22) {
				switch (BattleScreen.getMenuCursor()) {
				case 0: {
					resetAllTurns();
					changeSubState((byte) 42);
					break;
				}
				case 1: {
					changeSubState((byte) 3);
					break;
				}
				default:
					break;
				}
				BattleScreen.resetMenuCursor();
			}
		}

	}

	/**
	 * Key code 21 restores the cursor and camera saved on entering 13 and returns there;
	 * changeSubState(13) then saves the restored values again, so the pair stays consistent.
	 */
	private void handleAttackRangeKey(final int key) {
		if (guardKey6 == GuardTable._BB[6]) {
			int action = 0;

			try {
				action = getGameAction(key);
			} catch (final Exception e) {
				e.printStackTrace();
			}

			switch (action) {
			case UP: {
				WarChessCanvas.dirCode = 1;
				break;
			}
			case LEFT: {
				WarChessCanvas.dirCode = 3;
				break;
			}
			case RIGHT: {
				WarChessCanvas.dirCode = 4;
				break;
			}
			case DOWN: {
				WarChessCanvas.dirCode = 2;
				break;
			}
			default:
				break;
			}
			if (action == FIRE || Math.abs(key) == 22) {
				final EnemyUnit e = findEnemyAt(MapLevel.tileY,
						MapLevel.tileX);
				if (e == null
						|| !WarChessCanvas.selectedUnit.inAttackRange(
								MapLevel.tileY, MapLevel.tileX)) {
					return;
				}
				WarChessCanvas.selectedUnit.attack(e);
				WarChessCanvas.selectedUnit.setDone(true);
				changeSubState((byte) 32);
			}
			if (Math.abs(key) == 21) {
				MapLevel.restoreSelection();
				MapLevel.restoreCamera();
				changeSubState((byte) 13);
			}
		}

	}

	/**
	 * The chosen entry is rejected while getStrategyPoints() is below its SkillEffects amount.
	 */
	private void handleStrategyListKey(final int key) {
		if (guardKey2 == GuardTable._BB[2]) {
			int action = 0;

			try {
				action = getGameAction(key);
			} catch (final Exception e) {
				e.printStackTrace();
			}

			switch (action) {
			case UP: {
				BattleScreen.movePreviousSkill();
				break;
			}
			case DOWN: {
				BattleScreen.moveNextSkill();
				break;
			}
			default:
				break;
			}
			if (action == FIRE || Math.abs(key) == 22) {
				if (WarChessCanvas.selectedUnit.getStrategyPoints() < SkillEffects
						.getAmount(WarChessCanvas.selectedUnit
								.getSkillAt(BattleScreen
										.getSkillCursor()))) {
					return;
				}
				// The skill's second parameter sets the cursor mode used while picking its target.
				MapLevel.setCursorMode(SkillEffects.getSecondParam(WarChessCanvas.selectedUnit.getSkillAt(BattleScreen
						.getSkillCursor())));
				BattleScreen.showSkillRange();
			}
			if (Math.abs(key) == 21) {
				BattleScreen.restoreMenuCursor();
			}
		}

	}

	/**
	 * While the cursor is shown it picks the target: an enemy when isExtendedSkill() holds, a player
	 * unit otherwise. Either must be inside the skill range. Otherwise the skill goes to
	 * every player unit.
	 */
	private void handleSkillRangeKey(final int key) {
		if (guardKey5 == GuardTable._BB[5]) {
			int action = 0;

			try {
				action = getGameAction(key);
			} catch (final Exception e) {
				e.printStackTrace();
			}

			if (MapLevel.isCursorShown()) {
				switch (action) {
				case UP: {
					WarChessCanvas.dirCode = 1;
					break;
				}
				case LEFT: {
					WarChessCanvas.dirCode = 3;
					break;
				}
				case RIGHT: {
					WarChessCanvas.dirCode = 4;
					break;
				}
				case DOWN: {
					WarChessCanvas.dirCode = 2;
					break;
				}
				default:
					break;
				}
			}
			if (action == FIRE || Math.abs(key) == 22) {
				if (MapLevel.isCursorShown()) {
					if (WarChessCanvas.selectedUnit.isExtendedSkill()) {
						final EnemyUnit e = findEnemyAt(MapLevel.tileY, MapLevel.tileX);
						if (e == null
								|| !WarChessCanvas.selectedUnit
										.inSkillRange(MapLevel.tileY,
												MapLevel.tileX)) {
							return;
						}
						MapLevel.applySkillToEnemies();
					} else {
						final Unit p = findPlayerAt(MapLevel.tileY, MapLevel.tileX);
						if (p == null
								|| !WarChessCanvas.selectedUnit
										.inSkillRange(MapLevel.tileY,
												MapLevel.tileX)) {
							return;
						}
						MapLevel.applySkillToAllies();
						WarChessCanvas.selectedUnit.gainBonusExperience();
					}
				} else {
					WarChessCanvas.selectedUnit.applySkillToAllUnits();
					WarChessCanvas.selectedUnit.gainBonusExperience();
				}
				// Every confirmed skill ends the unit's action and goes to 30, where an enemy hit
				// by an extended skill may reply.
				WarChessCanvas.selectedUnit.setDone(true);
				SkillEffects.getHeroSkill(WarChessCanvas.selectedUnit,
						WarChessCanvas.selectedUnit.getSkillAt(BattleScreen
								.getSkillCursor()));
				BattleScreen.resetSkillCursor();
				MapLevel.resetCursorMode();
				changeSubState((byte) 30);
			}
			if (Math.abs(key) == 21) {
				MapLevel.resetCursorMode();
				MapLevel.restoreSelection();
				MapLevel.restoreCamera();
				changeSubState((byte) 16);
			}
		}

	}

	/**
	 * FIRE calls captureCursor and starts the walk (19) only when canReachTarget then holds;
	 * otherwise the phase stays. Key code 21 returns to the command menu with cursor and camera
	 * restored.
	 */
	private void handleMoveRangeKey(final int key) {
		if (guardKey4 == GuardTable._BB[4]) {
			int action = 0;

			try {
				action = getGameAction(key);
			} catch (final Exception e) {
				e.printStackTrace();
			}

			switch (action) {
			case UP: {
				WarChessCanvas.dirCode = 1;
				break;
			}
			case LEFT: {
				WarChessCanvas.dirCode = 3;
				break;
			}
			case RIGHT: {
				WarChessCanvas.dirCode = 4;
				break;
			}
			case DOWN: {
				WarChessCanvas.dirCode = 2;
				break;
			}
			default:
				break;
			}
			if (action == FIRE || Math.abs(key) == 22) {
				WarChessCanvas.selectedUnit.captureCursor();
				if (WarChessCanvas.selectedUnit.canReachTarget()) {
					changeSubState((byte) 19);
				}
			}
			if (Math.abs(key) == 21) {
				MapLevel.restoreSelection();
				MapLevel.restoreCamera();
				changeSubState((byte) 13);
			}
		}

	}

	/**
	 * FIRE confirms the highlighted command through BattleScreen; key code 21 refreshes the unit
	 * panel, closes the menu and returns to map control.
	 */
	private void handleCommandMenuKey(final int key) {
		if (guardKey6 == GuardTable._BB[6]) {
			int action = 0;

			try {
				action = getGameAction(key);
			} catch (final Exception e) {
				e.printStackTrace();
			}

			switch (action) {
			case UP: {
				BattleScreen.movePreviousItem();
				break;
			}
			case DOWN: {
				BattleScreen.moveNextItem();
				break;
			}
			default:
				break;
			}
			if (action == FIRE || Math.abs(key) == 22) {
				BattleScreen.confirmSelection();
			}
			if (Math.abs(key) == 21) {
				BattleScreen.setUnitInfo(findSelectedPlayer());
				BattleScreen.cancelMenu();
				changeSubState((byte) 3);
			}
		}

	}

	/**
	 * FIRE selects the player under the cursor and opens the command menu (13) only for a unit
	 * that has not acted; selectedUnit is overwritten even when the selection is refused. Key code
	 * 21 opens the pause menu (4) and 22 the end-turn prompt (50).
	 */
	private void handleMapControlKey(final int key) {
		if (guardKey4 == GuardTable._BB[4]) {
			int action = 0;

			try {
				action = getGameAction(key);
			} catch (final Exception e) {
				e.printStackTrace();
			}

			switch (action) {
			case UP: {
				WarChessCanvas.dirCode = 1;
				break;
			}
			case LEFT: {
				WarChessCanvas.dirCode = 3;
				break;
			}
			case RIGHT: {
				WarChessCanvas.dirCode = 4;
				break;
			}
			case DOWN: {
				WarChessCanvas.dirCode = 2;
				break;
			}
			case FIRE: {
				WarChessCanvas.selectedUnit = findSelectedPlayer();
				if (WarChessCanvas.selectedUnit == null) {
					return;
				}
				if (WarChessCanvas.selectedUnit.isDone()) {
					return;
				}
				if (MapLevel.isCursorAt(WarChessCanvas.selectedUnit.tileRow,
						WarChessCanvas.selectedUnit.tileCol)) {
					changeSubState((byte) 13);
				}
				break;
			}
			default:
				break;
			}
			if (Math.abs(key) == 21) {
				changeSubState((byte) 4);
			}
			if (Math.abs(key) == 22) {
				changeSubState((byte) 50);
			}
		}

	}

	/**
	 * Skips the story: setState(3) queues the transition (12) and the following changeSubState(3)
	 * replaces it, so battle starts directly in map control.
	 */
	private void handleStoryKey(final int key) {
		if (guardKey4 == GuardTable._BB[4]) {
			int action = 0;

			try {
				action = getGameAction(key);
			} catch (final Exception e) {
				e.printStackTrace();
			}

			if (action == FIRE || Math.abs(key) == 22) {
				this.setState((byte) 3);
				changeSubState((byte) 3);
			}
		}

	}

	/**
	 * Advances the battle dialog on FIRE or key code 22.
	 */
	private void handleDialogKey(final int key) {
		if (guardKey2 == GuardTable._BB[2]) {
			int action = 0;

			try {
				action = getGameAction(key);
			} catch (final Exception e) {
				e.printStackTrace();
			}

			if (action == FIRE || Math.abs(key) == 22) {
				this.hud.advanceDialog();
			}
		}

	}

	/**
	 * UP and DOWN scroll one line within 0..maxScroll; confirming resets the offset and returns to
	 * the main menu. handleCreditsKey below does the same for the credits page.
	 */
	private void handleIntroKey(final int key) {
		if (guardKey6 == GuardTable._BB[6]) {
			int action = 0;

			try {
				action = getGameAction(key);
			} catch (final Exception e) {
				e.printStackTrace();
			}

			switch (action) {
			case UP: {
				scrollUp();
				break;
			}
			case DOWN: {
				scrollDown();
				break;
			}
			default:
				break;
			}
			if (action == FIRE || Math.abs(key) == 22) {
				WarChessCanvas.scrollOffset = 0;
				this.setState((byte) 2);
			}
		}

	}

	private void handleCreditsKey(final int key) {
		if (guardKey1 == GuardTable._BB[1]) {
			int action = 0;

			try {
				action = getGameAction(key);
			} catch (final Exception e) {
				e.printStackTrace();
			}

			switch (action) {
			case UP: {
				scrollUp();
				break;
			}
			case DOWN: {
				scrollDown();
				break;
			}
			default:
				break;
			}
			if (action == FIRE || Math.abs(key) == 22) {
				WarChessCanvas.scrollOffset = 0;
				this.setState((byte) 2);
			}
		}

	}

	/**
	 * Key code 22 triggers the selected row before getGameAction is consulted, and the same key is
	 * then still passed to getGameAction. Action 0 starts chapter 0, 1 continues (from chapter 1
	 * after a won chapter), 2 and 3 open the text pages, 5 exits. Only the key-22 branch loads the
	 * chapter dialog for action 1.
	 */
	private void handleMainMenuKey(final int key) {
		if (guardKey7 == GuardTable._BB[7]) {
			int action = 0;

			if (Math.abs(key) == 22) {
				switch (WarChessCanvas.menuActions[WarChessCanvas.animIndex]) {
				case 0: {
					this.releaseImages();
					if (WarChessCanvas.chapter != 0) {
						WarChessCanvas.chapter = 0;
					}
					createUnits();
					loadLevelUnits(WarChessCanvas.chapter);
					MapLevel.loadLevel(WarChessCanvas.chapter);
					this.setState((byte) 3);
					break;
				}
				case 1: {
					this.releaseImages();
					if (this.continueAvailable) {
						WarChessCanvas.chapter = 1;
					}
					createUnits();
					loadLevelUnits(WarChessCanvas.chapter);
					MapLevel.loadLevel(WarChessCanvas.chapter);
					BattleScreen.loadDialog(WarChessCanvas.chapter);
					this.setState((byte) 3);
					break;
				}
				case 2: {
					this.setState((byte) 5);
					break;
				}
				case 3: {
					this.setState((byte) 6);
					break;
				}
				case 5: {
					this.setState((byte) 8);
					break;
				}
				default:
					break;
				}
			}
			try {
				action = getGameAction(key);
			} catch (final Exception e) {
				e.printStackTrace();
			}

			switch (action) {
			// UP and LEFT wrap from row 0 to the last row; RIGHT and DOWN wrap from the last row
			// to 0.
			case UP:
			case LEFT: {
				--WarChessCanvas.animIndex;
				if (WarChessCanvas.animIndex < 0) {
					WarChessCanvas.animIndex = WarChessCanvas.menuActions.length - 1;
					return;
				}
				break;
			}
			case RIGHT:
			case DOWN: {
				++WarChessCanvas.animIndex;
				if (WarChessCanvas.animIndex > WarChessCanvas.menuActions.length - 1) {
					WarChessCanvas.animIndex = 0;
					return;
				}
				break;
			}
			case FIRE: {
				switch (WarChessCanvas.menuActions[WarChessCanvas.animIndex]) {
				case 0: {
					this.releaseImages();
					if (WarChessCanvas.chapter != 0) {
						WarChessCanvas.chapter = 0;
					}
					createUnits();
					loadLevelUnits(WarChessCanvas.chapter);
					MapLevel.loadLevel(WarChessCanvas.chapter);
					this.setState((byte) 3);
					return;
				}
				case 1: {
					this.releaseImages();
					if (this.continueAvailable) {
						WarChessCanvas.chapter = 1;
					}
					createUnits();
					loadLevelUnits(WarChessCanvas.chapter);
					MapLevel.loadLevel(WarChessCanvas.chapter);
					this.setState((byte) 3);
					return;
				}
				case 2: {
					this.setState((byte) 5);
					return;
				}
				case 3: {
					this.setState((byte) 6);
					return;
				}
				case 5: {
					this.setState((byte) 8);
					return;
				}
				default:
					return;
				}
			}
			default:
				break;
			}
		}

	}

	/**
	 * While paused, key code 21 resumes and frees the pause and cover images. Other keys are not
	 * swallowed and reach the handler for the current state below.
	 */
	public final void keyPressed(final int key) {
		if (guardKey1 == GuardTable._BB[1]) {
			if (paused) {
				switch (Math.abs(key)) {
				case 21: {
					paused = false;
					WarChessCanvas.coverImage = null;
					WarChessCanvas.pauseImage = null;
					System.gc();
					return;
				}
				default:
					break;
				}
			}
			switch (state) {
			case 2: {
				this.handleMainMenuKey(key);
				break;
			}
			case 3: {
				this.handleSubStateKey(key);
				break;
			}
			case 5: {
				this.handleIntroKey(key);
				break;
			}
			case 6: {
				this.handleCreditsKey(key);
				break;
			}
			case 9: {
				this.handleStoryKey(key);
				break;
			}
			default:
				break;
			}
		}

	}

	/**
	 * Releasing any key in battle stops held-direction movement.
	 */
	public final void keyReleased(final int key) {
		if (guardKey7 == GuardTable._BB[7]) {
			switch (state) {
			case 3: {
				if (WarChessCanvas.dirCode != 0) {
					WarChessCanvas.dirCode = 0;
				}
				break;
			}
			default:
				break;
			}
		}

	}

	/**
	 * Requests a repaint every 80 ms until exiting is set. repaint only queues a paint, so ticks
	 * follow actual paint calls rather than this loop's exact timing.
	 */
	public final void run() {
		if (guardKey7 == GuardTable._BB[7]) {
			try {
				while (!WarChessCanvas.exiting) {
					this.repaint();
					try {
						Thread.sleep(80L);
					} catch (final InterruptedException e2) {
						e2.printStackTrace();
					}
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Hiding the canvas pauses the game; resuming needs key code 21.
	 */
	public final void hideNotify() {
		if (guardKey5 == GuardTable._BB[5]) {
			if (!WarChessCanvas.paused) {
				WarChessCanvas.paused = true;
			}
		}

	}

	private static void fillBackground(final Graphics g, final int n) {
		if (guardKey2 == GuardTable._BB[2]) {
			g.setColor(n);
			resetClip(g);
			g.fillRect(0, 0, 176, 208);
		}

	}

	public static final void resetClip(final Graphics g) {
		if (guardKey1 == GuardTable._BB[1]) {
			g.setClip(0, 0, 176, 208);
		}

	}

	/**
	 * Returns null when the resource cannot be read, after printing the stack trace.
	 */
	public static final Image loadImage(final String name) {
		if (guardKey2 == GuardTable._BB[2]) {
			Image image = null;
			try {
				image = Image.createImage(name);
			} catch (final IOException e) {
				e.printStackTrace();
			}
			return image;
		}
		return null;
	}

	public static final int getImageWidth(final Image image) {
		if (guardKey2 == GuardTable._BB[2]) {
			return image.getWidth();
		}
		return 0;
	}

	public static final int getImageHeight(final Image image) {
		if (guardKey1 == GuardTable._BB[1]) {
			return image.getHeight();
		}
		return 0;
	}

	public static final int getFontHeight() {
		if (guardKey7 == GuardTable._BB[7]) {
			return WarChessCanvas.font.getHeight();
		}
		return 0;
	}

	/**
	 * Result lies in low..high inclusive: nextInt() % span is between -(span - 1) and span - 1,
	 * and Math.abs folds it into 0..span - 1. Example: (0, 100) gives 0 to 100. high must not be
	 * below low.
	 */
	public static int randomInt(final int low, final int high) {
		if (guardKey7 == GuardTable._BB[7]) {
			if (WarChessCanvas.random == null) {
				WarChessCanvas.random = new Random();
			}
			return low
					+ Math.abs(WarChessCanvas.random.nextInt() % (high - low + 1));
		}
		return 0;
	}

	/**
	 * Draws character by character and starts a new line once the advance passes w minus the width
	 * of the character just drawn. Example: w = 60 with 10-pixel characters puts 6 on a line,
	 * since after the sixth c = 60 exceeds 50.
	 */
	public static void drawWrappedText(final Graphics g, final String text,
			final int x, final int y, final int w) {
		if (guardKey1 == GuardTable._BB[1]) {
			int c = 0;
			int l = 0;
			for (int i = 0; i < text.length(); ++i) {
				g.drawChar(text.charAt(i), x + c, y + l * getFontHeight(), 0);
				c += WarChessCanvas.font.charWidth(text.charAt(i));
				if (c > w - WarChessCanvas.font.charWidth(text.charAt(i))) {
					c = 0;
					++l;
				}
			}
		}

	}

	/**
	 * Greedy line breaking by pixel width: characters are taken while the line stays within
	 * maxWidth and no '^' is reached. A space or '^' at the break is dropped, and any other
	 * character starts the next line. Example: "ab^^cd" with room to spare gives "ab", "" and
	 * "cd".
	 */
	public static String[] splitLines(final String text,
			final int maxWidth) {
		if (guardKey4 == GuardTable._BB[4]) {
			int w = 0;
			int start = 0;
			int end = 0;
			int l = text.length();
			// The starting capacity is a line estimate from the total width; the Vector grows by
			// 4.
			Vector vc = new Vector(
					WarChessCanvas.font.stringWidth(text) / maxWidth, 4);
			while (end < l) {
				while (end < l && (!text.startsWith("^", end))
						&& w + WarChessCanvas.font.charWidth(text.charAt(end)) <= maxWidth) {
					w += WarChessCanvas.font.charWidth(text.charAt(end));
					++end;
				}
				String seg = null;
				boolean flag = false;
				if (end < l) {
					switch (text.charAt(end)) {
					case ' ':
					case '^': {
						flag = false;
						break;
					}
					default: {
						flag = true;
						break;
					}
					}
				}
				seg = (((end > start) ? text.substring(start, end) : ""));
				vc.addElement(seg);
				start = ++end;
				// A character that did not fit is kept: both indices step back so it begins the
				// next line.
				if (flag) {
					--start;
					--end;
				}
				w = 0;
			}
			String[] lines = new String[vc.size()];
			for (int i = 0; i < vc.size(); ++i) {
				lines[i] = vc.elementAt(i).toString();
			}
			return lines;
		}
		return null;
	}

	/**
	 * Builds a (2 * range + 1) square with 1 on every cell within Manhattan distance range of the
	 * centre, centre left 0. With skip of 1 or more, cells within distance skip are cleared,
	 * leaving a ring. Example: range 2 gives 12 cells, and skip 1 keeps only the 8 at distance
	 * exactly 2. range below 1 returns null; skip must not exceed range.
	 */
	public static final int[][] buildRangeMask(final int range, final int skip) {
		if (guardKey2 == GuardTable._BB[2]) {
			int[][] mask = null;
			if (range < 1) {
				return null;
			}
			int sz = range + range + 1;
			mask = new int[sz][sz];
			for (int i = 0; i < sz; ++i) {
				if (i != range) {
					mask[range][i] = 1;
				}
			}
			for (int r = range - 1; r >= 0; --r) {
				int d = range - r;
				for (int i = d; i < sz - d; ++i) {
					mask[r][i] = 1;
				}
			}
			for (int r = range + 1; r < sz; ++r) {
				int d = r - range;
				for (int i = d; i < sz - d; ++i) {
					mask[r][i] = 1;
				}
			}
			if (skip < 1) {
				return mask;
			}
			int[][] inner = buildRangeMask(skip, 0);
			int off = range - skip;
			for (int r = 0; r < inner.length; ++r) {
				for (int c = 0; c < inner[0].length; ++c) {
					if (inner[r][c] == 1) {
						mask[off + r][off + c] = 0;
					}
				}
			}
			return mask;
		}
		return null;
	}

	/**
	 * Shows one page of items from scrollOffset, starting at y 30, and a scroll bar at x 170. A
	 * page holds (208 - fontHeight - 30) / fontHeight lines. Example with a 13-pixel font: 12
	 * lines, so 20 items give maxScroll 8, a bar 152 high from y 28, step 16, track 144.
	 */
	private static void drawTextList(final Graphics g, final String[] items) {
		if (guardKey2 == GuardTable._BB[2]) {
			int end = 208 - getFontHeight() - 30;
			int lines = end / getFontHeight();
			if (lines > items.length) {
				lines = items.length;
			}
			int total = items.length;
			int page = end / getFontHeight();
			WarChessCanvas.maxScroll = (total > page) ? (items.length - page)
					: 0;
			g.setColor(0);
			for (int i = 0; i < lines; ++i) {
				// items[i + scrollOffset] stays in range because scrollOffset never exceeds
				// maxScroll, which is items.length - page.
				g.drawString(items[i + WarChessCanvas.scrollOffset], 0, 30
						+ i * getFontHeight(), 0);
			}
			final int barHeight = 208 - (getFontHeight() << 1) - 30;
			final int barTop = 208 - barHeight >> 1;
			final int step = barHeight / (WarChessCanvas.maxScroll + 1);
			final int trackHeight = step * (WarChessCanvas.maxScroll + 1);
			final int thumbY = barTop + WarChessCanvas.scrollOffset * step;
			// When everything fits, the whole track is filled instead of drawing an outline with a
			// thumb.
			if (WarChessCanvas.maxScroll == 0) {
				g.fillRect(170, thumbY, 5, trackHeight);
				return;
			}
			g.drawRect(170, barTop, 5, trackHeight);
			g.fillRect(170, thumbY, 5, step);
		}

	}

	private static void scrollDown() {
		if (guardKey1 == GuardTable._BB[1]) {
			if (WarChessCanvas.scrollOffset < WarChessCanvas.maxScroll) {
				++WarChessCanvas.scrollOffset;
			}
		}

	}

	private static void scrollUp() {
		if (guardKey6 == GuardTable._BB[6]) {
			if (WarChessCanvas.scrollOffset > 0) {
				--WarChessCanvas.scrollOffset;
			}
		}

	}

	/**
	 * Entering 3 places the first unit and starts the transition (12); 8 ends the loop and asks
	 * Main to exit; 9 loads the chapter's story. Other states only change the value.
	 */
	private void setState(final byte s) {
		if (guardKey1 == GuardTable._BB[1]) {
			state = s;
			switch (state) {
			case 3: {
				setStartPosition();
				changeSubState((byte) 12);
				System.out.println("ccccccccccccc");
				break;
			}
			case 8: {
				WarChessCanvas.exiting = true;
				Main.exitGame();
				return;
			}
			case 9: {
				this.loadScrollText();
				return;
			}
			default:
				break;
			}
		}

	}

	/**
	 * Players are checked first, so if both sides are emptied at once the enemy check runs last
	 * and its 43 replaces the 44.
	 */
	private static void removeDeadUnits() {
		if (guardKey5 == GuardTable._BB[5]) {
			removeDeadPlayers();
			removeDeadEnemies();
		}

	}

	/**
	 * Players go in before enemies, and sortDrawables keeps that order for units on the same row.
	 */
	private static void collectDrawables() {
		if (guardKey2 == GuardTable._BB[2]) {
			for (int i = 0; i < WarChessCanvas.playerUnits.size(); ++i) {
				final Unit p = (Unit) WarChessCanvas.playerUnits
						.elementAt(i);
				WarChessCanvas.drawList.addElement(p);
			}
			for (int i = 0; i < WarChessCanvas.enemyUnits.size(); ++i) {
				final EnemyUnit e = (EnemyUnit) WarChessCanvas.enemyUnits
						.elementAt(i);
				WarChessCanvas.drawList.addElement(e);
			}

		}

	}

	/**
	 * Bubble sort by tileRow, ascending, so units in upper rows are painted first and lower
	 * ones overlap them. Only a strict > swaps, which keeps the player-before-enemy order from
	 * collectDrawables for equal rows.
	 */
	private static void sortDrawables() {
		if (guardKey5 == GuardTable._BB[5]) {
			boolean done = false;
			while (!done) {
				done = true;
				for (int i = 0; i < WarChessCanvas.drawList.size() - 1; ++i) {
					CombatUnit p1 = (CombatUnit) WarChessCanvas.drawList
							.elementAt(i);
					CombatUnit p2 = (CombatUnit) WarChessCanvas.drawList
							.elementAt(i + 1);
					if (p1.tileRow > p2.tileRow) {
						done = false;
						final CombatUnit temp = p1;
						WarChessCanvas.drawList.removeElementAt(i);
						WarChessCanvas.drawList.insertElementAt(temp, i + 1);
						sortBuffer[i] = sortBuffer[i] ^ sortBuffer[i + 1];
						sortBuffer[i + 1] = sortBuffer[i] ^ sortBuffer[i + 1];
						sortBuffer[i] = sortBuffer[i] ^ sortBuffer[i + 1];
					}
				}
				if (done == true) {
					break;
				}
			}
		}

	}

	/**
	 * Terrain type 0 restores strategy points, 1 health and 2 both fully, through each unit's own
	 * methods. Returns whether any unit stood on such terrain, which decides whether the recovery
	 * pause (48) is shown.
	 */
	private static boolean applyUnitTerrain() {
		if (guardKey4 == GuardTable._BB[4]) {
			boolean found = false;
			for (int i = 0; i < WarChessCanvas.playerUnits.size(); ++i) {
				final Unit p = (Unit) WarChessCanvas.playerUnits
						.elementAt(i);
				if (MapLevel.terrainType(p.tileRow, p.tileCol) == 0) {
					found = true;
					p.recoverStrategyPoints();
				}
				if (MapLevel.terrainType(p.tileRow, p.tileCol) == 1) {
					found = true;
					p.recoverHealth();
				}
				if (MapLevel.terrainType(p.tileRow, p.tileCol) == 2) {
					found = true;
					p.fullRecover();
				}
			}
			return found;
		}
		return false;
	}

	/**
	 * Enemy counterpart of applyUnitTerrain; its result decides whether phase 49 is shown.
	 */
	private static boolean applyEnemyTerrain() {
		if (guardKey2 == GuardTable._BB[2]) {
			boolean found = false;
			for (int i = 0; i < WarChessCanvas.enemyUnits.size(); ++i) {
				final EnemyUnit e = (EnemyUnit) WarChessCanvas.enemyUnits
						.elementAt(i);
				if (MapLevel.terrainType(e.tileRow, e.tileCol) == 0) {
					found = true;
					e.recoverStrategyPoints();
				}
				if (MapLevel.terrainType(e.tileRow, e.tileCol) == 1) {
					found = true;
					e.recoverHealth();
				}
				if (MapLevel.terrainType(e.tileRow, e.tileCol) == 2) {
					found = true;
					e.fullRecover();
				}
			}
			return found;
		}
		return false;
	}

	/**
	 * removeElement shifts later entries down, so i steps back to examine the same index again. An
	 * empty party switches to defeat (44).
	 */
	private static void removeDeadPlayers() {
		if (guardKey3 == GuardTable._BB[3]) {
			for (int i = 0; i < WarChessCanvas.playerUnits.size(); ++i) {
				final Unit p = (Unit) WarChessCanvas.playerUnits
						.elementAt(i);
				if (p.isDead) {
					WarChessCanvas.playerUnits.removeElement(p);
					--i;
				}
			}
			if (WarChessCanvas.playerUnits.isEmpty()) {
				changeSubState((byte) 44);
			}
		}

	}

	private static void removeDeadEnemies() {
		if (guardKey5 == GuardTable._BB[5]) {
			for (int i = 0; i < WarChessCanvas.enemyUnits.size(); ++i) {
				final EnemyUnit e = (EnemyUnit) WarChessCanvas.enemyUnits
						.elementAt(i);
				if (e.isDead) {
					WarChessCanvas.enemyUnits.removeElement(e);
					--i;
				}
			}
			if (WarChessCanvas.enemyUnits.isEmpty()) {
				changeSubState((byte) 43);
			}
		}

	}

	/**
	 * An empty list also counts as all done.
	 */
	private static boolean allPlayersDone() {
		if (guardKey4 == GuardTable._BB[4]) {
			for (int i = 0; i < WarChessCanvas.playerUnits.size(); ++i) {
				final Unit p = (Unit) WarChessCanvas.playerUnits
						.elementAt(i);
				if (!p.isDone()) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	private static boolean allEnemiesDone() {
		if (guardKey2 == GuardTable._BB[2]) {
			for (int i = 0; i < WarChessCanvas.enemyUnits.size(); ++i) {
				final EnemyUnit e = (EnemyUnit) WarChessCanvas.enemyUnits
						.elementAt(i);
				if (!e.isDone()) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Marks every player done, so the player side cannot act until clearPlayerMoves runs before
	 * the next player banner.
	 */
	private static void resetPlayerTurns() {
		if (guardKey1 == GuardTable._BB[1]) {
			for (int i = 0; i < WarChessCanvas.playerUnits.size(); ++i) {
				final Unit p = (Unit) WarChessCanvas.playerUnits
						.elementAt(i);
				p.setDone(true);
			}
		}

	}

	private static void clearPlayerMoves() {
		if (guardKey7 == GuardTable._BB[7]) {
			for (int i = 0; i < WarChessCanvas.playerUnits.size(); ++i) {
				final Unit p = (Unit) WarChessCanvas.playerUnits
						.elementAt(i);
				p.setDone(false);
			}
		}

	}

	private static void clearEnemyMoves() {
		if (guardKey5 == GuardTable._BB[5]) {
			for (int i = 0; i < WarChessCanvas.enemyUnits.size(); ++i) {
				final EnemyUnit e = (EnemyUnit) WarChessCanvas.enemyUnits
						.elementAt(i);
				e.setDone(false);
			}
		}

	}

	/**
	 * Hands the turn to the enemies: enemies become ready and players done.
	 */
	private static void resetAllTurns() {
		if (guardKey1 == GuardTable._BB[1]) {
			clearEnemyMoves();
			resetPlayerTurns();
		}

	}

	/**
	 * Records the old phase, switches to s and runs the entry actions of the new phase.
	 */
	private static void changeSubState(final byte s) {
		if (guardKey0 == GuardTable._BB[0]) {
			// lastSubState is written first, so a nested call made by an entry action overwrites
			// it with the phase being entered.
			lastSubState = subState;
			subState = s;

			switch (lastSubState) {
			case 4: {
				WarChessCanvas.playMenuImage = null;
				System.gc();
				break;
			}
			default:
				break;
			}
			switch (subState) {
			// With every player done the enemies are made ready and a nested switch goes to 42.
			// Dead units are still removed and the panels refreshed afterwards, which can switch
			// again to 44 or 43.
			case 3: {
				if (allPlayersDone()) {
					clearEnemyMoves();
					changeSubState((byte) 42);
				}
				removeDeadUnits();
				BattleScreen.resetSlides();
				BattleScreen.setUnitInfo(findSelectedPlayer());
				BattleScreen.setTargetInfo(findSelectedEnemy());
				return;
			}
			// Saves cursor and camera so key code 21 in the following phases can restore them.
			case 13: {
				BattleScreen.resetRightSlide();
				MapLevel.saveSelection();
				MapLevel.saveCamera();
				return;
			}
			case 14: {
				WarChessCanvas.selectedUnit.computeMoveRange();
				return;
			}
			case 15: {
				WarChessCanvas.selectedUnit.computeAttackRange();
				return;
			}
			case 20: {
				WarChessCanvas.selectedUnit.computeAttackRange();
				BattleScreen.resetLeftSlide();
				return;
			}
			case 21: {
				WarChessCanvas.selectedUnit.computeAttackRange();
				return;
			}
			// Skill id 3 does not compute a skill range.
			case 29: {
				if (WarChessCanvas.selectedUnit.getSkillAt(BattleScreen
						.getSkillCursor()) != 3) {
					System.out.println("11111111111111111");
					WarChessCanvas.selectedUnit.computeSkillRange();
					return;
				}
				break;
			}
			// With every enemy done the players are made ready and a nested switch goes to the
			// player banner (41); dead units are removed afterwards in either case.
			case 36: {
				if (allEnemiesDone()) {
					clearPlayerMoves();
					changeSubState((byte) 41);
				}
				removeDeadUnits();
				break;
			}
			// The player banner starts with the camera on the first party unit.
			case 41: {
				logPosition();
				MapLevel.resetCursorMode();
				return;
			}
			case 42: {
				MapLevel.resetCursorMode();
				return;
			}
			default:
				break;
			}
		}

	}

	/**
	 * Public switches that let other classes move the battle to a phase; each goes through
	 * changeSubState and its entry actions.
	 */
	public static void enterState39() {
		if (guardKey5 == GuardTable._BB[5]) {
			changeSubState((byte) 39);
		}
	}

	public static void enterState13() {
		if (guardKey2 == GuardTable._BB[2]) {
			changeSubState((byte) 13);
		}

	}

	public static void enterState14() {
		if (guardKey5 == GuardTable._BB[5]) {
			changeSubState((byte) 14);
		}

	}

	public static void enterState15() {
		if (guardKey2 == GuardTable._BB[2]) {
			changeSubState((byte) 15);
		}

	}

	public static void enterState16() {
		if (guardKey4 == GuardTable._BB[4]) {
			changeSubState((byte) 16);
		}

	}

	public static void enterState29() {
		if (guardKey2 == GuardTable._BB[2]) {
			changeSubState((byte) 29);
		}

	}

	public static void enterState17() {
		if (guardKey2 == GuardTable._BB[2]) {
			changeSubState((byte) 17);
		}

	}

	public static void enterState18() {
		if (guardKey4 == GuardTable._BB[4]) {
			changeSubState((byte) 18);
		}

	}

	public static void enterState20() {
		if (guardKey4 == GuardTable._BB[4]) {
			changeSubState((byte) 20);
		}

	}

	public static void enterState21() {
		if (guardKey0 == GuardTable._BB[0]) {
			changeSubState((byte) 21);
		}

	}

	public static void enterState24() {
		if (guardKey7 == GuardTable._BB[7]) {
			changeSubState((byte) 24);
		}

	}

	public static void enterState12() {
		if (guardKey2 == GuardTable._BB[2]) {
			changeSubState((byte) 12);
		}

	}

	// ========== 数值展示 ==========

	public static void drawNumber(final Graphics g, final int x, final int y,
			final int n) {
		// num.png is a grid of 6 by 11 glyph cells with digit d in column d. The column-10 glyph
		// of row 1 is drawn at x, then the digits of n from row 1 right after it. Example: n = 47
		// puts the lead glyph at x, 4 at x + 6 and 7 at x + 12.
		if (guardKey5 == GuardTable._BB[5]) {
			if (WarChessCanvas.numImage == null) {
				WarChessCanvas.numImage = loadImage("/num.png");
			}
			final int[] digits = splitDigits(n);
			g.setClip(x, y, 6, 11);
			g.drawImage(WarChessCanvas.numImage, x - 60, y - 11, 0);
			for (int i = 0; i < digits.length; ++i) {
				g.setClip(x + 6 + i * 6, y, 6, 11);
				g.drawImage(WarChessCanvas.numImage, x + 6 + i * 6 - digits[i]
						* 6, y - 11, 0);
			}
			resetClip(g);
		}

	}

	/**
	 * Same layout as drawNumber, taken from row 3 with the image raised 33 pixels.
	 */
	public static void drawNumberHigh(final Graphics g, final int x,
			final int y, final int n) {
		if (guardKey0 == GuardTable._BB[0]) {
			if (WarChessCanvas.numImage == null) {
				WarChessCanvas.numImage = loadImage("/num.png");
			}
			final int[] digits = splitDigits(n);
			g.setClip(x, y, 6, 11);
			g.drawImage(WarChessCanvas.numImage, x - 60, y - 33, 0);
			for (int i = 0; i < digits.length; ++i) {
				g.setClip(x + 6 + i * 6, y, 6, 11);
				g.drawImage(WarChessCanvas.numImage, x + 6 + i * 6 - digits[i]
						* 6, y - 33, 0);
			}
			resetClip(g);
		}

	}

	/**
	 * Draws leftVal, then the column-10 glyph of row 0, then rightVal, each placed after the width
	 * the previous part returned. Example: 12 and 5 take 12 + 6 + 6 = 24 pixels.
	 */
	public static void drawNumberPair(final Graphics g, final int x,
			final int y, final int leftVal, final int rightVal, final int row) {
		if (guardKey2 == GuardTable._BB[2]) {
			int width = drawNumberDigits(g, x, y, leftVal, row);
			width += drawDigitSlot(g, x + width, y);
			drawNumberDigits(g, x + width, y, rightVal, row);
		}

	}

	/**
	 * Draws n's digits from glyph row row and returns the width used, 6 pixels per digit.
	 */
	public static int drawNumberDigits(final Graphics g, final int x,
			final int y, final int n, final int row) {
		if (guardKey1 == GuardTable._BB[1]) {
			if (WarChessCanvas.numImage == null) {
				WarChessCanvas.numImage = loadImage("/num.png");
			}
			final int[] digits = splitDigits(n);
			for (int i = 0; i < digits.length; ++i) {
				g.setClip(x + i * 6, y, 6, 11);
				g.drawImage(WarChessCanvas.numImage, x + i * 6 - digits[i] * 6,
						y - 11 * row, 0);
			}
			resetClip(g);
			return 6 * digits.length;
		}
		return 0;
	}

	/**
	 * Draws the column-10 glyph of row 0 at x and returns its 6-pixel width.
	 */
	private static int drawDigitSlot(final Graphics g, final int x, final int y) {
		if (guardKey0 == GuardTable._BB[0]) {
			if (WarChessCanvas.numImage == null) {
				WarChessCanvas.numImage = loadImage("/num.png");
			}
			final int imageX = x - 60;
			g.setClip(x, y, 6, 11);
			g.drawImage(WarChessCanvas.numImage, imageX, y, 0);
			resetClip(g);
			return 6;
		}
		return 0;
	}

	/**
	 * Most significant digit first. Example: 305 has 3 digits, giving 305 / 100 % 10 = 3, 305 / 10
	 * % 10 = 0 and 305 % 10 = 5. Values below 10 return one element unchanged.
	 */
	private static int[] splitDigits(final int n) {
		if (guardKey2 == GuardTable._BB[2]) {
			if (n < 10) {
				return new int[] { n };
			}
			int[] digits = new int[countDigits(n)];
			for (int i = 0; i < digits.length; ++i) {
				digits[i] = n / pow10(digits.length - 1 - i) % 10;
			}
			return digits;
		}
		return null;
	}

	/**
	 * One plus the number of divisions by 10 whose quotient stays above 0: 305 gives 3, and any n
	 * below 10 gives 1.
	 */
	private static int countDigits(final int n) {
		if (guardKey3 == GuardTable._BB[3]) {
			int count = 1;
			int value = n;
			while (value / 10 > 0) {
				value /= 10;
				++count;
			}
			return count;
		}
		return 0;
	}

	/**
	 * 10 to the power n by repeated multiplication; n = 0 gives 1.
	 */
	private static int pow10(final int n) {
		if (guardKey1 == GuardTable._BB[1]) {
			int value = 1;
			for (int i = 0; i < n; ++i) {
				value *= 10;
			}
			return value;
		}
		return 0;
	}

	// ========== 存档系统 ==========

	private static boolean saveGame() {
		// Stores chapter and funds as two big-endian ints, 8 bytes, in the WarChess2 record store:
		// the first save adds the record, later saves overwrite record 1. Chapter 0 is never saved
		// and returns false, any failure prints the trace and returns false, and an opened store
		// is closed in every case.
		if (guardKey7 == GuardTable._BB[7]) {
			if (WarChessCanvas.chapter == 0) {
				return false;
			}
			RecordStore rs = null;
			try {
				final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				final DataOutputStream out = new DataOutputStream(buffer);
				final String recordName = "WarChess2";
				rs = RecordStore.openRecordStore("WarChess2", true);
				out.writeInt(WarChessCanvas.chapter);
				out.writeInt(WarChessCanvas.funds);
				final byte[] data = buffer.toByteArray();
				if (rs.getNumRecords() == 0) {
					rs.addRecord(data, 0, data.length);
				} else {
					rs.setRecord(1, data, 0, data.length);
				}
			} catch (final Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				try {
					if (rs != null) {
						rs.closeRecordStore();
					}
				} catch (final Exception e) {
				}
			}
			return true;
		}
		return false;
	}

}
