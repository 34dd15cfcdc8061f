/*
 * Draws and drives a battle screen's menus and panels on a 176 × 208 display: a five-row command
 * menu, a two-row side menu, a skill list with effect text, unit and target info panels, yes/no
 * prompts, a stage screen and scripted dialog. All state is static and shared. The command menus,
 * the prompts and the stage animation all read menuCursor, which the move methods change and the
 * confirm methods act on by calling WarChessCanvas state changes. Panels slide in by offsets that
 * reset methods set negative and update methods raise by 8 per call until 0. Images load on first
 * draw, and the constructor must run before drawMenuAnimation or advanceDialog because it creates
 * menuAnim and scrollState.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BattleScreen {
   /**
    * Row indices 0 to 4 match the cases in confirmSelection; the length sets the command menu's
    * height and the wrap point in moveNextItem and movePreviousItem.
    */
   private static final String[] commandLabels;
   /**
    * Two entries, matching cases 0 and 1 of confirmCommand; the length sets the side menu's height
    * and the wrap in moveNextCommand and movePreviousCommand.
    */
   private static final String[] shortCommandLabels;

   /**
    * Shared by the command menu, the side menu, the yes/no prompts (where it stays 0 or 1) and the
    * stage-screen animation, so each menu must reset or restore it on entry.
    */
   private static int menuCursor;
   /**
    * Written by saveMenuCursor before a sub-state is entered, and put back into menuCursor by
    * restoreMenuCursor.
    */
   private static int savedMenuCursor;
   /**
    * Index into unitInfo.getSkills(); moveNextSkill and movePreviousSkill keep it between 0 and
    * that length minus 1.
    */
   private static int skillCursor;
   /**
    * Delay counter for menuSlide: updateMenuSlide counts it up to 13 before the menu starts
    * moving; resetSlides sets it back to 0.
    */
   private static int slideTimer;
   private static int menuSlide;
   private static int infoSlide;
   /**
    * Subtracted from the command menu's x, so -44 puts the menu at x = 176, just past the right
    * edge, and 0 puts it at 132.
    */
   private static int rightSlide;
   /**
    * Used directly as the side menu's x, so -44 starts it off the left edge.
    */
   private static int leftSlide;
   /**
    * Stays null after loadDialog receives 3, 4 or any index without a script.
    */
   private static String[] dialogLines;
   private static int dialogIndex;
   private static ScrollState scrollState;
   /**
    * Must be non-null before drawCommandMenu, drawItemPanel, moveNextItem, movePreviousItem or
    * moveNextSkill run, since they call its methods without a check.
    */
   private static Unit unitInfo;
   private static EnemyUnit targetInfo;
   private static Animation menuAnim;
   /**
    * Last menuCursor value passed to menuAnim, so drawMenuAnimation changes the action only when
    * the cursor moves.
    */
   private static int lastMenuIndex;
   private static final int[] patternA;
   private static final int[] patternB;
   private static final int[] patternC;
   private static final int[] patternD;
   private static final int[] patternE;
   private static final int[] patternF;
   private static final int[] patternG;
   private static final int[] patternH;
   private static String scriptIntro;
   private static String scriptBattle;
   private static String scriptForest;
   private static String scriptNegotiation;
   private static String scriptEscape;
   private static String scriptBandits;
   private static String scriptOfferDeal;
   private static String scriptFinalBattle;
   /**
    * Each image stays null until a draw method first needs it; releaseStageImages nulls the two
    * stage-bar images so they load again on the next drawStageBar.
    */
   public static Image levelImage;
   public static Image rect0Image;
   public static Image indicatorImage;
   public static Image rect1Image;
   public static Image strategyImage;
   public static Image deleteImage;
   public static Image itemRectImage;
   public static Image bigRectImage;
   public static Image sfcwImage;
   public static Image qydjImage;
   public static Image sfcpImage;
   public static Image effectImage;
   public static Image stageBarImage;
   public static Image stageBarRectImage;
   public static Image backgroundImage;
   public static Image smallBallImage;
   public static Image moneyImage;
   public static Image ynImage;
   public static Image[] menuImages;
   // Integrity values; each method only runs while its value matches GuardTable.checks.
   public static int guardKey8 = 56760;
   public static int guardKey9 = 65191;
   public static int guardKey10 = 42711;
   public static int guardKey11 = 44978;
   public static int guardKey12 = 42965;
   public static int guardKey13 = 20570;

   /**
    * Progress through the current dialog line: advanceScroll raises position until it reaches max
    * - 1.
    */
   private static final class ScrollState {
      public int position;
      public int max;
   }

   /**
    * Sets shared static state, so each new instance replaces scrollState and menuAnim and puts the
    * menus back off-screen; infoSlide is left as it was.
    */
   public BattleScreen() {
      scrollState = new ScrollState();
      menuSlide = -40;
      leftSlide = -44;
      rightSlide = -44;
      menuAnim = new Animation(AnimationData.load("/menu.anim"));
      lastMenuIndex = 0;
   }

   /**
    * Clears the previous dialog and restarts at its first line before choosing a script; all
    * chosen scripts go through splitLines with the same limit of 10000.
    */
   public static void loadDialog(int scriptIndex) {
      if (guardKey13 != GuardTable.checks[13]) {
         return;
      }
      dialogLines = null;
      dialogIndex = 0;

      switch(scriptIndex) {
      case 0:
         dialogLines = WarChessCanvas.splitLines(scriptIntro, 10000);
         break;
      case 1:
         dialogLines = WarChessCanvas.splitLines(scriptBattle, 10000);
         break;
      case 2:
         dialogLines = WarChessCanvas.splitLines(scriptForest, 10000);
         break;
      case 3:
      case 4:
      default:
         break;
      case 5:
         dialogLines = WarChessCanvas.splitLines(scriptNegotiation, 10000);
         break;
      case 6:
         dialogLines = WarChessCanvas.splitLines(scriptEscape, 10000);
         break;
      case 7:
         dialogLines = WarChessCanvas.splitLines(scriptBandits, 10000);
         break;
      case 8:
         dialogLines = WarChessCanvas.splitLines(scriptOfferDeal, 10000);
         break;
      case 9:
         dialogLines = WarChessCanvas.splitLines(scriptFinalBattle, 10000);
      }

   }

   public static int getSkillCursor() {
      if (guardKey12 != GuardTable.checks[12]) {
         return 0;
      } else {
         return skillCursor;
      }
   }

   public static int getMenuCursor() {
      if (guardKey9 != GuardTable.checks[9]) {
         return 0;
      } else {
         return menuCursor;
      }
   }

   /**
    * Waits 13 calls, then moves 8 per call: from -40, the 14th to 18th calls give -32, -24, -16,
    * -8 and 0.
    */
   public static void updateMenuSlide() {
      if (guardKey9 != GuardTable.checks[9]) {
         return;
      }
      if (menuSlide != 0) {
         if (slideTimer < 13) {
            ++slideTimer;
         } else {
            menuSlide += 8;
            if (menuSlide >= 0) {
               menuSlide = 0;
            }

         }
      }
   }

   /**
    * Moves only while a unit or target is set, so the panel stays hidden at its offset until
    * setUnitInfo or setTargetInfo supplies something to show.
    */
   public static void updateInfoSlide() {
      if (guardKey10 != GuardTable.checks[10]) {
         return;
      }
      if (unitInfo != null || targetInfo != null) {
         if (infoSlide != 0) {
            infoSlide += 8;
            if (infoSlide >= 0) {
               infoSlide = 0;
            }

         }
      }
   }

   /**
    * From -44 the offset goes -36, -28, -20, -12, -4, then 4, which the clamp turns into 0, so six
    * calls bring the menu fully on-screen.
    */
   public static void updateLeftSlide() {
      if (guardKey9 != GuardTable.checks[9]) {
         return;
      }
      if (leftSlide != 0) {
         leftSlide += 8;
         if (leftSlide >= 0) {
            leftSlide = 0;
         }

      }
   }

   public static void updateRightSlide() {
      if (guardKey8 != GuardTable.checks[8]) {
         return;
      }
      if (rightSlide != 0) {
         rightSlide += 8;
         if (rightSlide >= 0) {
            rightSlide = 0;
         }

      }
   }

   public static void resetLeftSlide() {
      if (guardKey13 != GuardTable.checks[13]) {
         return;
      }
      leftSlide = -44;
   }

   public static void resetRightSlide() {
      if (guardKey11 != GuardTable.checks[11]) {
         return;
      }
      rightSlide = -44;
   }

   /**
    * Hides both the menu and the info panels 40 pixels up and restarts the menu delay;
    * updateMenuSlide and updateInfoSlide then bring them back.
    */
   public static void resetSlides() {
      if (guardKey10 != GuardTable.checks[10]) {
         return;
      }
      infoSlide = -40;
      menuSlide = -40;
      slideTimer = 0;
   }

   public static void resetMenuCursor() {
      if (guardKey12 != GuardTable.checks[12]) {
         return;
      }
      menuCursor = 0;
   }

   /**
    * Called only from restoreMenuCursor here.
    */
   private static void setMenuCursor(int cursor) {
      if (guardKey8 != GuardTable.checks[8]) {
         return;
      }
      menuCursor = cursor;
   }

   private static void saveMenuCursor() {
      if (guardKey11 != GuardTable.checks[11]) {
         return;
      }
      savedMenuCursor = menuCursor;
   }

   public static void resetSkillCursor() {
      if (guardKey12 != GuardTable.checks[12]) {
         return;
      } else {
         skillCursor = 0;
      }
   }

   public static void setUnitInfo(Unit unit) {
      if (guardKey12 != GuardTable.checks[12]) {
         return;
      }
      unitInfo = unit;
   }

   public static void setTargetInfo(EnemyUnit target) {
      if (guardKey9 != GuardTable.checks[9]) {
         return;
      }
      targetInfo = target;
   }

   /**
    * With sliding true, every element moves up by infoSlide (from -40 to 0); with false it is
    * drawn at its resting place.
    */
   public static void drawUnitInfo(Graphics graphics, boolean sliding) {
      if (guardKey10 != GuardTable.checks[10]) {
         return;
      }
      if (unitInfo == null) {
         return;
      }
      int offsetY = 0;
      if (sliding) {
         offsetY += infoSlide;
      }

      // Shows getLevel() + 1, so a level of 0 appears as 1.
      drawLevelBar(graphics, 48, offsetY + 25, unitInfo.getLevel() + 1);
      // Experience is shown against a fixed 100.
      WarChessCanvas.drawNumberPair(graphics, 7, offsetY + 15, unitInfo.getExperience(), 100, 1);
      WarChessCanvas.drawNumberPair(graphics, 72, offsetY + 7, unitInfo.getHealth(), unitInfo.getMaxHealth(), 3);
      WarChessCanvas.drawNumberPair(graphics, 72, offsetY + 25, unitInfo.getStrategyPoints(), unitInfo.getMaxStrategyPoints(), 2);
   }

   /**
    * Draws the level number, then places levelImage right after the digits by advancing x by
    * drawNumberDigits's return value.
    */
   private static void drawLevelBar(Graphics graphics, int x, int y, int level) {
      if (guardKey13 != GuardTable.checks[13]) {
         return;
      }
      if (levelImage == null) {
         levelImage = WarChessCanvas.loadImage("/level.png");
      }

      x += WarChessCanvas.drawNumberDigits(graphics, x, y, level, 0);
      graphics.drawImage(levelImage, x, y, 0);
   }

   public static void drawTargetInfo(Graphics graphics, boolean sliding) {
      if (guardKey13 != GuardTable.checks[13]) {
         return;
      }
      if (targetInfo == null) {
         return;
      }
      int offsetY = 0;
      if (sliding) {
         offsetY += infoSlide;
      }

      drawLevelBar(graphics, 48, offsetY + 25, targetInfo.getLevel() + 1);
      WarChessCanvas.drawNumberPair(graphics, 72, offsetY + 7, targetInfo.getHealth(), targetInfo.getMaxHealth(), 3);
      WarChessCanvas.drawNumberPair(graphics, 72, offsetY + 25, targetInfo.getStrategyPoints(), targetInfo.getMaxStrategyPoints(), 2);
   }

   /**
    * Draws the five-row menu with a mark on the rows the cursor cannot reach, then the cursor
    * arrow.
    */
   public static void drawCommandMenu(Graphics graphics) {
      if (guardKey13 != GuardTable.checks[13]) {
         return;
      }
      if (rect0Image == null) {
         rect0Image = WarChessCanvas.loadImage("/rect0.png");
      }

      int menuHeight = WarChessCanvas.getFontHeight() * commandLabels.length;
      int menuX = 132 - rightSlide;
      // Shift binds more loosely than subtraction, so this is (208 - menuHeight) / 2, which
      // centres the menu vertically: with a font height of 13, menuHeight is 65 and menuY is 71.
      int menuY = 208 - menuHeight >> 1;
      graphics.drawImage(rect0Image, menuX, menuY, 0);

      for(int row = 0; row < commandLabels.length; ++row) {
         // These icons must mark the same rows that moveNextItem and movePreviousItem skip: row 3
         // always, and row 2 when the unit hasNoSkills.
         if (row == 2 && unitInfo.hasNoSkills()) {
            drawDeleteIcon(graphics, menuX + 6, menuY + 6 + row * 13);
         }

         if (row == 3) {
            drawDeleteIcon(graphics, menuX + 6, menuY + 6 + row * 13);
         }
      }

      // Rows are 13 pixels apart, so cursor 4 puts the arrow 52 pixels below row 0.
      drawIndicator(graphics, menuX + 8, menuY + 8 + menuCursor * 13, true);
   }

   /**
    * With pointLeft the image's right edge sits at x; otherwise a mirrored copy starts at x.
    */
   public static void drawIndicator(Graphics graphics, int x, int y, boolean pointLeft) {
      if (guardKey11 != GuardTable.checks[11]) {
         return;
      }
      if (indicatorImage == null) {
         indicatorImage = WarChessCanvas.loadImage("/ind.png");
      }

      if (pointLeft) {
         graphics.drawImage(indicatorImage, x - WarChessCanvas.getImageWidth(indicatorImage), y, 0);
      } else {
         graphics.drawRegion(indicatorImage, 0, 0, indicatorImage.getWidth(), indicatorImage.getHeight(), Sprite.TRANS_MIRROR, x, y, 0);
      }

   }

   public static void drawSideMenu(Graphics graphics) {
      if (guardKey9 != GuardTable.checks[9]) {
         return;
      }
      if (rect1Image == null) {
         rect1Image = WarChessCanvas.loadImage("/rect1.png");
      }

      if (indicatorImage == null) {
         indicatorImage = WarChessCanvas.loadImage("/ind.png");
      }

      int menuHeight = WarChessCanvas.getFontHeight() * shortCommandLabels.length;
      // Shares the 13-pixel row step with drawCommandMenu, but the arrow is mirrored and placed at
      // x + 35, on the menu's right side.
      int menuX = leftSlide;
      int menuY = 208 - menuHeight >> 1;
      graphics.drawImage(rect1Image, menuX, menuY, 0);
      drawIndicator(graphics, menuX + 35, menuY + 8 + menuCursor * 13, false);
   }

   public static void drawItemPanel(Graphics graphics) {
      if (guardKey11 != GuardTable.checks[11]) {
         return;
      }
      drawItemList(graphics, unitInfo);
   }

   private static void drawItemBackground(Graphics graphics) {
      if (guardKey10 != GuardTable.checks[10]) {
         return;
      }
      if (itemRectImage == null) {
         itemRectImage = WarChessCanvas.loadImage("/wupinRect.png");
      }

      // (88, 104) is the centre of the 176 × 208 screen.
      graphics.drawImage(itemRectImage, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
   }

   private static void drawDeleteIcon(Graphics graphics, int x, int y) {
      if (guardKey8 != GuardTable.checks[8]) {
         return;
      }
      if (deleteImage == null) {
         deleteImage = WarChessCanvas.loadImage("/del.png");
      }

      graphics.drawImage(deleteImage, x, y, 0);
   }

   /**
    * strategyImage holds one 13-pixel-high strip per row; the clip shows one strip, and shifting
    * the image up by row × 13 brings that strip into view, so row 2 draws the image 26 pixels
    * higher.
    */
   private static void drawStrategyRow(Graphics graphics, int x, int y, int row) {
      if (guardKey13 != GuardTable.checks[13]) {
         return;
      }
      if (strategyImage == null) {
         strategyImage = WarChessCanvas.loadImage("/celue.png");
      }

      graphics.setClip(x, y, WarChessCanvas.getImageWidth(strategyImage), 13);
      graphics.drawImage(strategyImage, x, y - row * 13, 0);
      WarChessCanvas.resetClip(graphics);
   }

   /**
    * Lists one strategy row per skill, the cursor arrow, and the effect text for the skill under
    * the cursor.
    */
   private static void drawItemList(Graphics graphics, Unit unit) {
      if (guardKey8 != GuardTable.checks[8]) {
         return;
      }
      // Must come before the width and height calls below, because it loads itemRectImage on first
      // use.
      drawItemBackground(graphics);
      // (176 - width) >> 1 centres the panel, matching the centred drawImage in
      // drawItemBackground.
      int panelX = 176 - WarChessCanvas.getImageWidth(itemRectImage) >> 1;
      int panelY = 208 - WarChessCanvas.getImageHeight(itemRectImage) >> 1;

      for(int row = 0; row < unit.getSkills().length; ++row) {
         drawStrategyRow(graphics, panelX + 12, panelY + 5 + row * 13, SkillEffects.getHeroSkill(unit, row));
      }

      drawIndicator(graphics, panelX + 8, panelY + 8 + skillCursor * 13, true);
      // skillCursor must index a valid entry of getSkills(). moveNextSkill keeps it below that
      // array's length.
      drawEffectPanel(graphics, unit.getSkills()[skillCursor]);
   }

   private static void drawEffectPanel(Graphics graphics, byte effect) {
      if (guardKey10 != GuardTable.checks[10]) {
         return;
      }
      if (effectImage == null) {
         effectImage = WarChessCanvas.loadImage("/effect.png");
      }

      // Places the effect panel so its 40 pixels plus one font line end at the bottom of the
      // 208-pixel screen.
      int panelY = 208 - WarChessCanvas.getFontHeight() - 40;
      graphics.drawImage(effectImage, 0, panelY, 0);
      WarChessCanvas.drawWrappedText(graphics, SkillEffects.describe(effect), 2, panelY, 176);
   }

   /**
    * Type 0 and 1 both show sfcwImage, 2 shows qydjImage and 3 shows sfcpImage; any other type
    * draws only the background rectangle.
    */
   private static void drawPromptLabel(Graphics graphics, int type) {
      if (guardKey9 != GuardTable.checks[9]) {
         return;
      }
      if (bigRectImage == null) {
         bigRectImage = WarChessCanvas.loadImage("/bigRect.png");
      }

      graphics.drawImage(bigRectImage, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
      switch(type) {
      case 0:
         if (sfcwImage == null) {
            sfcwImage = WarChessCanvas.loadImage("/sfcw.png");
         }

         // The label is centred horizontally with its top at y = 91.
         graphics.drawImage(sfcwImage, 88, 91, Graphics.TOP | Graphics.HCENTER);
         break;
      case 1:
         if (sfcwImage == null) {
            sfcwImage = WarChessCanvas.loadImage("/sfcw.png");
         }

         graphics.drawImage(sfcwImage, 88, 91, Graphics.TOP | Graphics.HCENTER);
         break;
      case 2:
         if (qydjImage == null) {
            qydjImage = WarChessCanvas.loadImage("/qydj.png");
         }

         graphics.drawImage(qydjImage, 88, 91, Graphics.TOP | Graphics.HCENTER);
         break;
      case 3:
         if (sfcpImage == null) {
            sfcpImage = WarChessCanvas.loadImage("/sfcp.png");
         }

         graphics.drawImage(sfcpImage, 88, 91, Graphics.TOP | Graphics.HCENTER);
      }

   }

   /**
    * ynImage holds two 13-pixel rows; choice 0 shows the top row, and any other value shifts the
    * image up 13 to show the second.
    */
   private static void drawYesNo(Graphics graphics, int choice) {
      if (guardKey9 != GuardTable.checks[9]) {
         return;
      }
      if (ynImage == null) {
         ynImage = WarChessCanvas.loadImage("/yn.png");
      }

      int width = WarChessCanvas.getImageWidth(ynImage);
      int x = 176 - width >> 1;
      graphics.setClip(x, 107, width, 13);
      if (choice == 0) {
         graphics.drawImage(ynImage, x, 107, 0);
      } else {
         graphics.drawImage(ynImage, x, 107 - 13, 0);
      }

   }

   public static void drawRetryPrompt(Graphics graphics) {
      if (guardKey10 != GuardTable.checks[10]) {
         return;
      }
      drawPromptLabel(graphics, 1);
      drawYesNo(graphics, menuCursor);
   }

   public static void drawEndTurnPrompt(Graphics graphics) {
      if (guardKey9 != GuardTable.checks[9]) {
         return;
      }
      drawPromptLabel(graphics, 2);
      drawYesNo(graphics, menuCursor);
   }

   /**
    * This and the following five movers clamp menuCursor to 0 or 1 without wrapping, for the
    * two-choice prompts.
    */
   public static void moveCursorPrevious() {
      if (guardKey9 != GuardTable.checks[9]) {
         return;
      }
      if (menuCursor > 0) {
         --menuCursor;
      }

   }

   public static void moveCursorNext() {
      if (guardKey10 != GuardTable.checks[10]) {
         return;
      }
      if (menuCursor < 1) {
         ++menuCursor;
      }

   }

   public static void moveCursorUp() {
      if (guardKey10 != GuardTable.checks[10]) {
         return;
      }
      if (menuCursor > 0) {
         --menuCursor;
      }

   }

   public static void moveCursorDown() {
      if (guardKey11 != GuardTable.checks[11]) {
         return;
      }
      if (menuCursor < 1) {
         ++menuCursor;
      }

   }

   public static void moveCursorLeft() {
      if (guardKey10 != GuardTable.checks[10]) {
         return;
      }
      if (menuCursor > 0) {
         --menuCursor;
      }

   }

   public static void moveCursorRight() {
      if (guardKey11 != GuardTable.checks[11]) {
         return;
      }
      if (menuCursor < 1) {
         ++menuCursor;
      }

   }

   /**
    * Draw order sets layering: the background first, then the animation, the corner balls, the
    * stage bar at the bottom and the funds on top.
    */
   public static void drawStageScreen(Graphics graphics) {
      if (guardKey13 != GuardTable.checks[13]) {
         return;
      }
      drawBackground(graphics);
      drawMenuAnimation(graphics);
      drawSmallBall(graphics);
      drawStageBar(graphics, true, 0);
      drawMoney(graphics, 110, 168);
   }

   private static void drawMoney(Graphics graphics, int x, int y) {
      if (guardKey8 != GuardTable.checks[8]) {
         return;
      }
      if (moneyImage == null) {
         moneyImage = WarChessCanvas.loadImage("/money.png");
      }

      int iconWidth = WarChessCanvas.getImageWidth(moneyImage);
      graphics.drawImage(moneyImage, x, y, 0);
      WarChessCanvas.drawNumberDigits(graphics, x + iconWidth + 5, y + 1, WarChessCanvas.getFunds(), 0);
   }

   /**
    * Loads all five menu images together on first use and passes them to menuAnim on each draw.
    */
   private static void drawMenuAnimation(Graphics graphics) {
      if (guardKey12 != GuardTable.checks[12]) {
         return;
      }
      if (menuImages == null) {
         menuImages = new Image[]{WarChessCanvas.loadImage("/menu0.png"), WarChessCanvas.loadImage("/menu1.png"), WarChessCanvas.loadImage("/menu2.png"), WarChessCanvas.loadImage("/menu3.png"), WarChessCanvas.loadImage("/menu4.png")};
      }

      // Calls setAction only when menuCursor has changed since the last frame, not on every draw.
      if (lastMenuIndex != menuCursor) {
         lastMenuIndex = menuCursor;
         menuAnim.setAction(lastMenuIndex);
      }

      menuAnim.draw(graphics, menuImages, 0, 0, false);
   }

   private static void drawSmallBall(Graphics graphics) {
      if (guardKey10 != GuardTable.checks[10]) {
         return;
      }
      if (smallBallImage == null) {
         smallBallImage = WarChessCanvas.loadImage("/smallBall.png");
      }

      // The ball sits in the bottom-left corner, and its mirrored copy at (176, 208) in the
      // opposite corner.
      graphics.drawImage(smallBallImage, 0, 208, Graphics.BOTTOM | Graphics.LEFT);
      graphics.drawRegion(smallBallImage, 0, 0, smallBallImage.getWidth(), smallBallImage.getHeight(), Sprite.TRANS_MIRROR, 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
   }

   private static void drawBackground(Graphics graphics) {
      if (guardKey12 != GuardTable.checks[12]) {
         return;
      }
      if (backgroundImage == null) {
         backgroundImage = WarChessCanvas.loadImage("/back1.png");
      }

      graphics.drawImage(backgroundImage, 0, 0, 0);
   }

   /**
    * Centres the frame horizontally; atBottom puts it flush with the bottom edge, otherwise it is
    * centred vertically.
    */
   public static void drawStageBar(Graphics graphics, boolean atBottom, int stage) {
      if (guardKey11 != GuardTable.checks[11]) {
         return;
      }
      if (stageBarRectImage == null) {
         stageBarRectImage = WarChessCanvas.loadImage("/jieduanRect.png");
      }

      if (stageBarImage == null) {
         stageBarImage = WarChessCanvas.loadImage("/jieduan.png");
      }

      int barX = 176 - WarChessCanvas.getImageWidth(stageBarRectImage) >> 1;
      int barY;
      if (atBottom) {
         barY = 208 - WarChessCanvas.getImageHeight(stageBarRectImage);
      } else {
         barY = 208 - WarChessCanvas.getImageHeight(stageBarRectImage) >> 1;
      }

      graphics.drawImage(stageBarRectImage, barX, barY, 0);
      int labelWidth = WarChessCanvas.getImageWidth(stageBarImage);
      barX += 17;
      barY += 6;
      // The label image holds 14-pixel rows, one per stage; the clip and the upward shift show row
      // stage, so stage 2 shifts the image up 28 pixels.
      graphics.setClip(barX, barY, labelWidth, 14);
      graphics.drawImage(stageBarImage, barX, barY - stage * 14, 0);
      WarChessCanvas.resetClip(graphics);
   }

   /**
    * The next drawStageBar loads both images again.
    */
   public static void releaseStageImages() {
      if (guardKey13 != GuardTable.checks[13]) {
         return;
      }
      stageBarRectImage = null;
      stageBarImage = null;
   }

   public static void drawStageTwoScreen(Graphics graphics) {
      if (guardKey13 != GuardTable.checks[13]) {
         return;
      }
      drawBackground(graphics);
      drawStageBar(graphics, true, 2);
      drawSmallBall(graphics);
      WarChessCanvas.getFontHeight();
   }

   public static void drawSavePrompt(Graphics graphics) {
      if (guardKey13 != GuardTable.checks[13]) {
         return;
      }
      drawBackground(graphics);
      drawStageBar(graphics, true, 2);
      drawSmallBall(graphics);
      drawPromptLabel(graphics, 0);
      drawYesNo(graphics, menuCursor);
   }

   public static void showSkillRange() {
      if (guardKey8 != GuardTable.checks[8]) {
         return;
      } else {
         WarChessCanvas.enterState29();
      }
   }

   /**
    * Wraps within the two side-menu rows: from 0 the cursor goes to 1.
    */
   public static void movePreviousCommand() {
      if (guardKey10 != GuardTable.checks[10]) {
         return;
      }
      --menuCursor;
      if (menuCursor < 0) {
         menuCursor = shortCommandLabels.length - 1;
      }

   }

   public static void moveNextCommand() {
      if (guardKey11 != GuardTable.checks[11]) {
         return;
      }
      ++menuCursor;
      if (menuCursor > shortCommandLabels.length - 1) {
         menuCursor = 0;
      }

   }

   /**
    * Row 1 saves the cursor and then clears it, so the next state starts at row 0 while
    * restoreMenuCursor can return to row 1.
    */
   public static void confirmCommand() {
      if (guardKey8 != GuardTable.checks[8]) {
         return;
      }
      switch(menuCursor) {
      case 0:
         WarChessCanvas.enterState21();
         break;
      case 1:
         saveMenuCursor();
         resetMenuCursor();
         WarChessCanvas.enterState24();
      }

   }

   /**
    * Steps back over the rows drawCommandMenu marks: from 4 the cursor goes to 3, then 2, and to 1
    * if the unit hasNoSkills; from 0 it wraps to 4.
    */
   public static void movePreviousItem() {
      if (guardKey10 != GuardTable.checks[10]) {
         return;
      }
      --menuCursor;
      // Row 3 is checked before row 2 so that skipping 3 can land on 2 and still have 2 skipped.
      if (menuCursor == 3) {
         --menuCursor;
      }

      if (menuCursor == 2 && unitInfo.hasNoSkills()) {
         --menuCursor;
      }

      if (menuCursor < 0) {
         menuCursor = commandLabels.length - 1;
      }

   }

   /**
    * Steps forward over the same rows: from 1 with hasNoSkills the cursor goes to 2, then 3, then
    * 4; from 4 it wraps to 0. Row 2 is checked before row 3 for the same reason as in
    * movePreviousItem.
    */
   public static void moveNextItem() {
      if (guardKey11 != GuardTable.checks[11]) {
         return;
      }
      ++menuCursor;
      if (menuCursor == 2 && unitInfo.hasNoSkills()) {
         ++menuCursor;
      }

      if (menuCursor == 3) {
         ++menuCursor;
      }

      if (menuCursor > commandLabels.length - 1) {
         menuCursor = 0;
      }

   }

   /**
    * Rows 1 to 3 save the cursor so restoreMenuCursor can return to them; rows 3 and 4 also clear
    * it before the new state.
    */
   public static void confirmSelection() {
      if (guardKey9 != GuardTable.checks[9]) {
         return;
      }
      switch(menuCursor) {
      case 0:
         WarChessCanvas.enterState14();
         break;
      case 1:
         saveMenuCursor();
         WarChessCanvas.enterState15();
         break;
      case 2:
         saveMenuCursor();
         WarChessCanvas.enterState16();
         break;
      case 3:
         saveMenuCursor();
         resetMenuCursor();
         WarChessCanvas.enterState17();
         break;
      case 4:
         resetMenuCursor();
         WarChessCanvas.enterState18();
      }

   }

   public static void cancelMenu() {
      if (guardKey11 != GuardTable.checks[11]) {
         return;
      } else {
         resetMenuCursor();
      }
   }

   public static void movePreviousSkill() {
      if (guardKey10 != GuardTable.checks[10]) {
         return;
      }
      if (skillCursor > 0) {
         --skillCursor;
      }

   }

   /**
    * Depends on unitInfo being set, since the upper bound comes from its skill count.
    */
   public static void moveNextSkill() {
      if (guardKey13 != GuardTable.checks[13]) {
         return;
      }
      if (skillCursor < unitInfo.getSkills().length - 1) {
         ++skillCursor;
      }

   }

   /**
    * Puts back the row saved before a sub-state and returns to state 13.
    */
   public static void restoreMenuCursor() {
      if (guardKey10 != GuardTable.checks[10]) {
         return;
      }
      // Also clears skillCursor, so the next skill list opens at its first entry.
      setMenuCursor(savedMenuCursor);
      resetSkillCursor();
      WarChessCanvas.enterState13();
   }

   /**
    * Each call first advances the scroll of the current line and moves to the next line only once
    * scrolling is done. dialogLines must be non-null here, so loadDialog must have received a
    * script index.
    */
   public final void advanceDialog() {
      if (guardKey11 != GuardTable.checks[11]) {
         return;
      }
      if (!advanceScroll()) {
         ++dialogIndex;
      }

      // After the last line the index goes back to 0 and control passes to state 12.
      if (dialogIndex == dialogLines.length) {
         dialogIndex = 0;
         WarChessCanvas.enterState12();
      }

   }

   // Returns true while the current line still has scrolling left to do.
   private static boolean advanceScroll() {
      if (guardKey12 != GuardTable.checks[12]) {
         return false;
      }
      // With max at 0 or 1, no step is taken, so the line ends at once.
      if (scrollState.position < scrollState.max - 1) {
         ++scrollState.position;
         return true;
      }
      return false;
   }

   static {
      // The label order must match the case numbers in confirmSelection and confirmCommand.
      commandLabels = new String[]{"移动", "攻击", "策略", "物品", "待机"};
      shortCommandLabels = new String[]{"攻击", "待机"};
      String[] tradeLabels = new String[]{"买        入", "卖        出", "整        装", "待        发"};
      int[] values = new int[8];
      values[1] = 2;
      values[2] = 1;
      values[4] = 1;
      values[7] = 1;
      patternA = values;
      patternB = new int[1];
      values = new int[4];
      values[0] = 3;
      values[1] = 5;
      values[2] = 7;
      patternC = values;
      values = new int[5];
      values[1] = 2;
      values[4] = 1;
      patternD = values;
      patternE = new int[1];
      patternF = new int[]{3, 1, 3, 1, 3};
      patternG = new int[]{3, 4, 3, 4};
      patternH = new int[]{3, 8};
      // Each script separates its spoken lines with '^'.
      scriptIntro = "朱开山：我想加入义和团，灭了洋人^赵三多：听说你已经杀了不少洋毛子，很好，来我这里吧^传令兵：报告，大批洋人来讨伐我们了^赵三多：这么嚣张，我们上";
      scriptBattle = "朱开山：这么多敌人，咱们以多打少，逐个击破";
      scriptForest = "文他娘：传文传武，你们也不小了，现在家里已经没有什么粮食了，你们去山那边的树林里看有没有野兔^传文：好的，娘^传武：抓兔子这活交给我好了^鲜儿：传文哥去，我也一起去，也许能帮上点什么忙";
      scriptNegotiation = "朱开山：现在形式对我方不利，多半是慈禧太后委曲求全，卖国求荣^赵三多：跟了我这些日子，看你是条汉子，这次我带大队人马去杀鬼子，你和贺老四带一队人马去附近的金场待命^朱开山：好，你多保重";
      scriptEscape = "朱开山：这种环境实在不能久留，我想办法先逃出去，等安顿下来再救你们出来";
      scriptBandits = "文他娘：各位好汉，咱们往日有冤？^强盗：没冤^文他娘：为何而来^强盗：为活命！^文他娘：这就奇了，大路朝阳，咱们井水不犯河水，俺们没要你们的命。^强盗：这年头没粮就没命。少废话，把你们家的粮食拿出来。^文他娘：家家都没隔夜粮，俺们也没粮食。^强盗：瞒天瞒地瞒不过俺们弟兄们的耳朵，你儿子要娶亲备下粮食了，小米八升拿出来。要粮食还是要命？说吧。^文他娘：好汉，俺的粮食都是借的，就放过俺们吧。^传杰：好汉哥哥，咱们山东自古出好汉，好汉都是仗义疏财、劫富济贫，你们这么做可是坏了好汉的名头。好汉哥哥，手下留情，将来俺给你们树碑立传扬名声，可不敢坏了绿林规矩。^强盗：少啰嗦！俺们不是好汉，是强盗，不拿出粮食你们谁也别想活命！^文他娘：痛快！传杰，把粮食拿出来，老虎要吃人，还跟他们讲什么？^强盗：兄弟们撤^传文：娘，粮食没了怎么娶亲呀！^文他娘：你们没看出来？咱今天要是不拿出粮食来就有灭门之灾，这些人什么事都能做出来，认头吧。";
      scriptOfferDeal = "文他娘：亲家，今天俺亲自来迎亲了，给你个措手不及，破规矩了。这年景俺也不怕人家笑话，一句话，顾不了那么多了！俺委实是没办法了。亲家，今天你让俺先把媳妇接走，咱后话再叙，中不中？^谭永庆：有话好商量，那八升小米呢？只要小米拿来，闺女你接走，俺不拦挡，不差早一天晚一天的^文他娘：亲家，俺就把实情说了吧，昨晚俺家遭响马了，八升小米抢去了六升，就剩下二升了，俺都带来了，剩下算俺欠你的，俺立字据，熬过灾年一定加倍还你，你就成全了俺吧。^谭永庆：熬过灾年？那不行！到那时候一斗小米算什么？你说遭响马了？谁看见了？俺还说俺家遭响马了呢，谁信？今天不拿出粮食，你就是说破大天俺也不会让闺女上轿，你回吧^文他娘：老谭大哥，俗话说，看得见山才放得起马，俺们家山还在，他爹闯关东四年也快回来了，等他回来俺们一起报答你！你就应承了吧。^谭三爷：你别做梦了！永庆，你也别做梦了。四年了，这句话我一直压在心底不敢跟你说，朱开山不在关东！你没听说？朱开山四年前被官家砍了头，有人亲眼看见了，他的脑袋就挂在北京前门楼子上，尸首都找不着了！^文他娘：天呀^传武：爹！";
      scriptFinalBattle = "文他娘：那些洋人不好惹，守着关卡不让通行^传武：我们去试试干掉他们，传文，鲜儿来";
   }
}
