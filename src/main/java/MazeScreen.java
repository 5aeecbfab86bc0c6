/*
 * Runs a scrolling, tile-based maze level in which the player digs through dirt, collects pellets
 * and pushes rocks, while rocks and pellets fall and roll and monsters wander; the exit opens once
 * the pellet count reaches zero. The host calls update with elapsed milliseconds and drawContent
 * to paint. update dispatches on state, and every frameInterval the state handler runs one game
 * step of movePlayer, planMoves and moveMonsters against the shared cells array. During play,
 * cells change only inside moveSprite and setTile, which also paint the changed tile into the
 * current back buffer, so the picture stays in step with the map. followPlayer scrolls a pixel at
 * a time, and scrollView swaps the two buffers to shift the picture by whole tiles; bindHost must
 * run before start, which loads the first level.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MazeScreen extends LevelScreen
{
 private GameHost gameHost;
 /**
  * When true, the next drawContent clears the whole screen and repaints the fixed parts of the
  * header before the numbers.
  */
 private boolean needsRedraw;
 private int tileWidth;
 private int tileHeight;
 /**
  * Indexed first by tile code, then by animation frame; the frame drawn is animFrame modulo the
  * number of images for that tile.
  */
 private Image[][] tileImages;
 /**
  * Indices 0 to 9 are used as digits, 10 for leading blanks and 13 for the header picture; the
  * height of image 0 sets boardTop.
  */
 private Image[] digitImages;
 private Image clearImage;
 private Image gameOverImage;
 private Image outOfTimeImage;
 /**
  * Size of the view in tiles; loadLevel clamps these to the map size, so a small map never leaves
  * part of the view unbacked by cells.
  */
 private int viewCols;
 private int viewRows;
 private int halfViewCols;
 private int halfViewRows;
 /**
  * Distance in tiles from a view edge at which followPlayer starts scrolling; bindHost keeps each
  * one below half the view.
  */
 private int scrollMarginX;
 private int scrollMarginY;
 private int mapWidth;
 private int mapHeight;
 private Graphics backGraphics;
 /**
  * One byte per map cell, row-major with index col + row * mapWidth, holding the tile codes
  * defined below.
  */
 private byte[] cells = null;

 private int state;
 private int score;
 /**
  * Each last* value is the number currently painted in the header; setting it to -1 forces
  * drawContent to repaint that number.
  */
 private int lastScore;
 private int scoreDigits;
 /**
  * Score that must be exceeded for the next extra life; it doubles each time one is granted.
  */
 private int extraLifeScore;
 private int lives;
 private int lastLivesShown;
 private int livesDigits;
 /**
  * Remaining level time in milliseconds; the header shows it in whole seconds.
  */
 private int timeLeft;
 private int lastTimerShown;
 private int timerDigits;
 private int pelletsLeft;
 private int lastCountShown;
 private int countDigits;
 private boolean finished;
 /**
  * Direction codes are 1 left, 2 up, 3 right and 4 down, with 0 meaning none; moveDirection is
  * cleared on key release, while queuedDirection survives until the next step, so a tap shorter
  * than one step still moves one cell.
  */
 private int moveDirection;
 private int queuedDirection;
 private int playerCol;
 private int playerRow;
 /**
  * Player position before the current step, used to undo a blocked move and to tell which way a
  * rock is being pushed.
  */
 private int lastCol;
 private int lastRow;
 private int boardLeft;
 private int boardTop;
 private int boardPixelWidth;
 private int boardPixelHeight;
 /**
  * Scroll offsets in pixels; dividing by the tile size gives the view's top-left map cell.
  */
 private int scrollX;
 private int scrollY;
 /**
  * Map cell shown at the top-left of currentBuffer's picture; scrollView compares against it to
  * decide which way to shift.
  */
 private int lastViewCol;
 private int lastViewRow;
 /**
  * While set, followPlayer keeps moving the view one pixel per update until the player is back
  * near the middle.
  */
 private boolean scrollingX;
 private boolean scrollingY;
 /**
  * Counts down by elapsed milliseconds; each time it reaches zero a game step runs and it is reset
  * to frameInterval.
  */
 private int frameTimer;
 private int frameInterval;
 /**
  * One circular queue per map row holding the columns of rocks and pellets that may move; a slot
  * holding -1 has been consumed, and head and tail indices wrap at the row's queue length of 20.
  */
 private int[][] queues;
 private int[] queueTail;
 private int[] queueHead;
 /**
  * Per-cell movement flag: 0 not queued, -1 queued but at rest, and 1, 2 or 3 when the object at
  * that cell moved right, down or left in the last step.
  */
 private byte[] marks;
 /**
  * Filled by planMoves with triples of row, queue slot and move kind, so 200 ints hold up to 66
  * planned moves per step.
  */
 private int[] moveList;
 private int animFrame;
 private int[] monsterCols;
 private int[] monsterRows;
 /**
  * Monster headings are 0 left, 1 up, 2 right and 3 down; -1 marks a monster killed by setTile,
  * which moveMonsters then skips.
  */
 private int[] monsterDirs;
 private int goalCol;
 private int goalRow;
 private int appearTimer;
 private int deathTimer;
 private int gameOverTimer;
 private int levelTimer;
 private int levelIndex;
 /**
  * Map cell of a rock the player just pushed, or -1 for none; planMoves queues it after its own
  * moves so it can start falling on the next step.
  */
 private int pushCol;
 private int pushRow;
 /**
  * Set when a monster ends a move orthogonally adjacent to the player; the next planMoves then
  * blows up the player's cell.
  */
 private boolean monsterNear;
 /**
  * 1 and -1 switch level, 2 re-centres the view on the player, 3 starts scrolling on both axes,
  * and 0 means nothing pending; update consumes it.
  */
 private int pendingCommand;
 private boolean running;
 /**
  * Selects whether loadLevel opens the level looking at the goal and then scrolls to the player,
  * or opens directly on the player.
  */
 private boolean startAtGoal;
 private boolean fireRequested;
 /**
  * Highest level index loaded since bindHost.
  */
 private int maxLevel;
 private int startLevel;
 private boolean giveUpPending;
 private Image currentBuffer;
 private Image[] buffers;
 private Graphics[] bufferGraphics;
 private int bufferIndex;

 /**
  * Tile codes; the switch statements in this class use the same values as literals, so changing a
  * code here means changing those case labels too.
  */
 private final int tileEmpty;
 private final int tileDirt;
 private final int tilePellet;
 private final int tileBlock;
 private final int tileBrick;
 private final int tileRock;
 private final int tileStart;
 private final int tileSpawnA;
 private final int tileSpawnB;
 private final int tileGoal;

 /**
  * State codes; update, drawContent and the per-state handlers switch on these values as literals.
  */
 private final int stateCollecting;
 private final int stateSearching;
 private final int stateAppearing;
 private final int stateDying;
 private final int stateOutOfTime;
 private final int stateBonus;
 private final int stateGameOver;

 private final int extraPelletScore;

 public MazeScreen()
 {
  super();
  tileEmpty = 0;
  tileDirt = 1;
  tilePellet = 2;
  tileBlock = 3;
  tileBrick = 4;
  tileRock = 5;
  tileStart = 6;
  tileSpawnA = 7;
  tileSpawnB = 8;
  tileGoal = 9;

  stateCollecting = 0;
  stateSearching = 1;
  stateAppearing = 2;
  stateDying = 3;
  stateOutOfTime = 4;
  stateBonus = 5;
  stateGameOver = 6;

  extraPelletScore = 2;

  scoreDigits = 4;
  livesDigits = 2;
  timerDigits = 3;
  countDigits = 2;
  // 250 ms between game steps gives four steps per second.
  frameInterval = 250;
 }

 /**
  * Caches view, tile and image data from the host and works out the on-screen board layout; it
  * must run before start, which uses gameHost.
  */
 public void bindHost(Object host)
  throws Exception
 {
  super.bindHost(host);
  gameHost = (GameHost) host;

  viewCols = gameHost.getViewCols();
  viewRows = gameHost.getViewRows();
  digitImages = gameHost.getDigitImages();
  maxLevel = 0;
  tileWidth = gameHost.getTileWidth();
  tileHeight = gameHost.getTileHeight();
  tileImages = gameHost.getTileImages();
  moveList = new int[200];

  // Centres the board horizontally; for example a 176-pixel screen with 16-pixel tiles and 11
  // columns gives (176 - 176) / 2 = 0, and a negative result is clamped to the left edge.
  boardLeft = (getWidth() - tileWidth * viewCols) / 2;
  if (boardLeft < 0)
  {
 boardLeft = 0;
  }
  // The board starts three pixels below the row of header digits.
  boardTop = digitImages[0].getHeight() + 3;
  // The visible board is one tile narrower and shorter than the back buffer, which leaves room for
  // the buffer to slide by the sub-tile scroll remainder in drawContent.
  boardPixelWidth = (viewCols - 1) * tileWidth;
  boardPixelHeight = (viewRows - 1) * tileHeight;
  halfViewCols = viewCols / 2;
  halfViewRows = viewRows / 2;
  scrollMarginX = 4;
  scrollMarginY = 3;
  // With 7 view rows, half is 3, so the margin of 3 is lowered to 2; without this the player could
  // never sit far enough from an edge for scrolling to stop.
  if (scrollMarginY >= halfViewRows)
  {
 scrollMarginY = halfViewRows - 1;
  }
  if (scrollMarginX >= halfViewCols)
  {
 scrollMarginX = halfViewCols - 1;
  }
  running = false;
 }

 /**
  * One-based number of the highest level loaded so far.
  */
 public int getLevelNumber()
 {
  return maxLevel + 1;
 }

 public int getScore()
 {
  return score;
 }

 /**
  * Begins a new game with three lives, a zero score and the first extra life at 101 points, then
  * loads startLevel opening on the goal.
  */
 public void start()
 {
  finished = false;
  giveUpPending = false;
  lives = 3;
  needsRedraw = true;
  scrollingX = false;
  scrollingY = false;
  frameTimer = 0;
  try
  {
 cells = null;
 if (buffers == null)
 {
  clearImage = gameHost.getClearImage();
  gameOverImage = gameHost.getGameOverImage();
  outOfTimeImage = gameHost.getOutOfTimeImage();
  buffers = new Image[2];
  // Each buffer covers the full view, one tile more each way than the clipped board area.
  buffers[0] = Image.createImage(viewCols * tileWidth, viewRows * tileHeight);
  buffers[1] = Image.createImage(viewCols * tileWidth, viewRows * tileHeight);
  bufferGraphics = new Graphics[2];
  bufferGraphics[0] = buffers[0].getGraphics();
  bufferGraphics[1] = buffers[1].getGraphics();
 }
  }
  catch (Exception e) {}
  // The two back buffers are created once and reused by later games until onDestroy drops
  // them.
  currentBuffer = buffers[0];
  backGraphics = bufferGraphics[0];
  bufferIndex = 0;
  score = 0;
  extraLifeScore = 100;
  pendingCommand = 0;
  running = true;
  startAtGoal = true;
  loadLevel(startLevel);
  super.start();
 }

 public void setStartLevel(int level)
 {
  startLevel = level;
 }

 /**
  * Unpacks a level from MapData into cells, finds the player, monsters and goal, resets the
  * falling-object queues and timers, and paints the whole view into the current buffer.
  */
 private void loadLevel(int level)
 {
  int packedIndex;
  int[] packed;
  int cellIndex;
  int word;
  int bit;
  int i;
  int col;
  int row;
  int monsterCount;
  Vector monsterCells;

  if (level > maxLevel)
  {
 maxLevel = level;
  }
  // Each sizes row holds width, height, time in tens of seconds and the number of pellets to
  // collect.
  mapWidth = MapData.sizes[level][0];
  mapHeight = MapData.sizes[level][1];
  viewCols = gameHost.getViewCols();
  viewRows = gameHost.getViewRows();
  if (viewCols > mapWidth)
  {
 viewCols = mapWidth;
  }
  if (viewRows > mapHeight)
  {
 viewRows = mapHeight;
  }
  // The cell array is reused when the new map has the same cell count, and the queue and mark
  // arrays below only grow, so replaying a level allocates little.
  if (cells == null || cells.length != mapWidth * mapHeight)
  {
 cells = new byte[mapWidth * mapHeight];
  }
  packedIndex = 0;
  packed = MapData.layouts[level];
  cellIndex = 0;
  // each packed int holds eight 4-bit cells, lowest nibble first
  while (cellIndex < mapWidth * mapHeight)
  {
 word = packed[packedIndex];
 for (bit = 0; bit < 8 && cellIndex < cells.length; bit++, cellIndex++)
 {
  cells[cellIndex] = (byte) (word & 0xf);
  word >>= 4;
 }
 packedIndex++;
  }
  if (queues == null || queues.length < mapHeight)
  {
 queues = new int[mapHeight][20];
  }
  if (queueTail == null || queueTail.length < mapHeight)
  {
 queueTail = new int[mapHeight];
  }
  if (queueHead == null || queueHead.length < mapHeight)
  {
 queueHead = new int[mapHeight];
  }
  if (marks == null || marks.length < mapWidth * mapHeight)
  {
 marks = new byte[mapWidth * mapHeight];
  }
  playerCol = 0;
  playerRow = 0;
  monsterCount = 0;
  monsterCells = new Vector();
  // Scans row-major, so if the layout holds several start or goal tiles the last one found wins;
  // each monster tile adds one monster.
  for (i = 0; i < cells.length; i++)
  {
 if (cells[i] == tileStart)
 {
  playerCol = i % mapWidth;
  playerRow = i / mapWidth;
 }
 else if (cells[i] == tileSpawnA || cells[i] == tileSpawnB)
 {
  monsterCount++;
  monsterCells.addElement(new Integer(i % mapWidth));
  monsterCells.addElement(new Integer(i / mapWidth));
 }
 else if (cells[i] == tileGoal)
 {
  goalCol = i % mapWidth;
  goalRow = i / mapWidth;
 }
  }
  // Writes the start tile at the player position, which is column 0 row 0 when the layout has no
  // start tile.
  cells[playerCol + playerRow * mapWidth] = (byte) tileStart;
  monsterCols = new int[monsterCount];
  monsterRows = new int[monsterCount];
  monsterDirs = new int[monsterCount];
  for (i = 0; i < monsterCount; i++)
  {
 monsterCols[i] = ((Integer) monsterCells.elementAt(i * 2)).intValue();
 monsterRows[i] = ((Integer) monsterCells.elementAt(i * 2 + 1)).intValue();
 monsterDirs[i] = 0;
  }
  lastCol = playerCol;
  lastRow = playerRow;
  lastViewCol = -1;
  lastViewRow = -1;
  pushCol = -1;
  // For example, a stored time of 15 gives 150000 ms, shown as 150 on the three-digit timer.
  timeLeft = MapData.sizes[level][2] * 10 * 1000;
  pelletsLeft = MapData.sizes[level][3];
  for (i = 0; i < queueTail.length; i++)
  {
 queueTail[i] = 0;
  }
  for (i = 0; i < queueHead.length; i++)
  {
 queueHead[i] = 0;
  }
  for (i = 0; i < marks.length; i++)
  {
 marks[i] = 0;
  }
  // Seeds the queues by treating every inner cell from the bottom row up to row 2 as vacated, so
  // any rock or pellet that might move is queued; planMoves later drops those that cannot move.
  for (row = mapHeight - 1; row > 1; row--)
  {
 for (col = mapWidth - 2; col > 0; col--)
 {
  markNeighbors(col, row);
 }
  }
  // The view origin is the goal or player cell clamped so the view stays inside the map; it is not
  // centred on that cell.
  if (startAtGoal)
  {
 state = stateSearching;
 scrollX = goalCol;
 if (scrollX < 0)
 {
  scrollX = 0;
 }
 else if (scrollX > mapWidth - viewCols)
 {
  scrollX = mapWidth - viewCols;
 }
 scrollY = goalRow;
 if (scrollY < 0)
 {
  scrollY = 0;
 }
 else if (scrollY > mapHeight - viewRows)
 {
  scrollY = mapHeight - viewRows;
 }
 scrollX *= tileWidth;
 scrollY *= tileHeight;
  }
  else
  {
 state = stateAppearing;
 scrollX = playerCol;
 if (scrollX < 0)
 {
  scrollX = 0;
 }
 else if (scrollX > mapWidth - viewCols)
 {
  scrollX = mapWidth - viewCols;
 }
 scrollY = playerRow;
 if (scrollY < 0)
 {
  scrollY = 0;
 }
 else if (scrollY > mapHeight - viewRows)
 {
  scrollY = mapHeight - viewRows;
 }
 scrollX *= tileWidth;
 scrollY *= tileHeight;
  }
  // Passes the host's unclamped view size, so on a map smaller than the view the extra columns and
  // rows are painted as block tiles.
  renderView(cells, scrollX / tileWidth, scrollY / tileHeight, mapWidth, mapHeight, gameHost.getViewCols(), gameHost.getViewRows());
  fireRequested = false;
  lastScore = -1;
  lastTimerShown = -1;
  lastCountShown = -1;
  lastLivesShown = -1;
  moveDirection = 0;
  queuedDirection = 0;
  // Durations in milliseconds: pause before the next level, game-over display, death animation and
  // player appearance.
  levelTimer = 2000;
  gameOverTimer = 3000;
  deathTimer = 1500;
  appearTimer = 2000;
  monsterNear = false;
  levelIndex = level;
 }

 public void pause()
 {
  super.pause();
 }

 /**
  * Clears held directions so a key released while paused does not keep the player walking, and
  * forces a full header repaint.
  */
 public void resume()
 {
  super.resume();
  moveDirection = 0;
  queuedDirection = 0;
  needsRedraw = true;
  lastScore = -1;
  lastTimerShown = -1;
  lastCountShown = -1;
  lastLivesShown = -1;
 }

 /**
  * Drops all level data and both buffers so the next start recreates the buffers; isRunning then
  * reports false.
  */
 public void onDestroy()
 {
  int i;

  super.onDestroy();
  monsterCols = null;
  monsterRows = null;
  monsterDirs = null;
  cells = null;
  if (queues != null)
  {
 for (i = 0; i < queues.length; i++)
 {
  queues[i] = null;
 }
  }
  queues = null;
  marks = null;
  queueTail = null;
  queueHead = null;
  clearImage = null;
  gameOverImage = null;
  outOfTimeImage = null;
  currentBuffer = null;
  if (buffers != null)
  {
 buffers[0] = null;
 buffers[1] = null;
  }
  buffers = null;
  bufferGraphics = null;
  running = false;
 }

 public void hideNotify()
 {
  super.hideNotify();
 }

 /**
  * Pressing a direction sets both the held and the queued direction to the same code.
  */
 public void onGameKey(int keyCode, int gameAction)
 {
  if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT)
  {
 moveDirection = 1;
 queuedDirection = 1;
  }
  else if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT)
  {
 moveDirection = 3;
 queuedDirection = 3;
  }
  else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP)
  {
 moveDirection = 2;
 queuedDirection = 2;
  }
  else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN)
  {
 moveDirection = 4;
 queuedDirection = 4;
  }
 }

 /**
  * Releasing any direction stops continuous movement but keeps queuedDirection; key 0 gives up the
  * current life and key 5 re-centres the view.
  */
 public void onKeyRelease(int keyCode, int gameAction)
 {
  int startCol = playerCol;
  int startRow = playerRow;

  if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT)
  {
 moveDirection = 0;
  }
  else if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT)
  {
 moveDirection = 0;
  }
  else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP)
  {
 moveDirection = 0;
  }
  else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN)
  {
 moveDirection = 0;
  }
  else if (keyCode == Canvas.KEY_NUM0)
  {
 giveUpPending = true;
  }
  else if (keyCode == Canvas.KEY_NUM5)
  {
 pendingCommand = 3;
  }

  // In the bonus state any key release asks updateExit to add all remaining seconds to the score
  // at once.
  if (state == stateBonus)
  {
 fireRequested = true;
  }
 }

 /**
  * Paints the header numbers only when they differ from what was last shown, then the board, then
  * any state overlay.
  */
 public void drawContent(Graphics graphics)
 {
  Image image;

  graphics.setClip(0, 0, gameHost.getScreenWidth(), gameHost.getScreenHeight());
  if (needsRedraw)
  {
 needsRedraw = false;
 graphics.setColor(255, 255, 255);
 graphics.fillRect(0, 0, gameHost.getScreenWidth(), gameHost.getScreenHeight());
 graphics.setColor(0, 0, 0);
 graphics.fillRect(boardLeft, 0, boardPixelWidth, boardTop + 1);
 graphics.drawImage(digitImages[13], gameHost.getTitleX(), 1, Graphics.TOP | Graphics.LEFT);
 graphics.drawImage(tileImages[tilePellet][0], gameHost.getPelletIconX(), 0, Graphics.TOP | Graphics.LEFT);
  }
  int digitSpacing = gameHost.getDigitSpacing();
  if (lives != lastLivesShown)
  {
 drawNumber(graphics, gameHost.getLivesX(), gameHost.getLivesY(), digitImages, digitSpacing, livesDigits, lives);
 lastLivesShown = lives;
  }
  int timeSeconds = timeLeft / 1000;
  if (timeSeconds != lastTimerShown)
  {
 drawNumber(graphics, gameHost.getTimerX(), gameHost.getTimerY(), digitImages, digitSpacing, timerDigits, timeSeconds);
 lastTimerShown = timeSeconds;
  }
  if (score != lastScore)
  {
 drawNumber(graphics, gameHost.getScoreX(), gameHost.getScoreY(), digitImages, digitSpacing, scoreDigits, score);
 lastScore = score;
  }
  if (pelletsLeft != lastCountShown)
  {
 drawNumber(graphics, gameHost.getPelletsX(), gameHost.getPelletsY(), digitImages, digitSpacing, countDigits, pelletsLeft);
 lastCountShown = pelletsLeft;
  }
  // Board drawing is clipped to the visible area so the buffer's extra row and column and its
  // scroll offset never overwrite the header.
  graphics.setClip(boardLeft, boardTop, boardPixelWidth, boardPixelHeight);
  // Offsets the buffer by the sub-tile part of the scroll; for example scrollX 37 with 16-pixel
  // tiles draws it 5 pixels left of boardLeft.
  int drawX = -scrollX % tileWidth + boardLeft;
  int drawY = -scrollY % tileHeight + boardTop;
  graphics.drawImage(currentBuffer, drawX, drawY, Graphics.TOP | Graphics.LEFT);
  image = null;
  // Out of time, cleared level and game over each get a centred overlay image; other states draw
  // none.
  switch (state)
  {
  case 4:
 image = outOfTimeImage;
 break;
  case 5:
 image = clearImage;
 break;
  case 6:
 image = gameOverImage;
 break;
  default:
 break;
  }
  if (image != null)
  {
 graphics.drawImage(image, (gameHost.getScreenWidth() - image.getWidth()) / 2, (gameHost.getScreenHeight() - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
  }
 }

 /**
  * Draws value right-aligned in a fixed number of digits, working from the least significant digit
  * leftwards; for 42 in four digits it draws blank, blank, 4, 2, and 12345 in four digits shows
  * only 2345.
  */
 private void drawNumber(Graphics graphics, int x, int y, Image[] images, int spacing, int digits, int value)
 {
  int digitX = x + (digits - 1) * spacing;

  for (int d = 0; d < digits; d++)
  {
 int digit = value % 10;
 value /= 10;
 // leading zeros use image 10 instead of the zero digit
 if (digit == 0 && d != 0 && value == 0)
 {
  digit = 10;
 }
 graphics.drawImage(images[digit], digitX, y, Graphics.TOP | Graphics.LEFT);
 digitX -= spacing;
  }
 }

 /**
  * Marks the cell as no longer queued, so enqueueCell can queue it again.
  */
 private void clearMark(int col, int row)
 {
  int index = col + row * mapWidth;
  marks[index] = 0;
 }

 /**
  * Queues a cell only if it is not already marked and holds a rock or pellet, so each object
  * appears at most once across all row queues.
  */
 private void enqueueCell(int col, int row)
 {
  int index = col + row * mapWidth;
  if (index >= 0 && marks[index] == 0)
  {
 if (cells[index] == tileRock || cells[index] == tilePellet)
 {
  int tail = queueTail[row];
  queues[row][tail] = col;
  marks[index] = -1;
  queueTail[row] = ++queueTail[row] % queues[row].length;
 }
  }
 }

 /**
  * Called when the cell at col,row has been vacated: a rock or pellet directly above is queued to
  * fall; otherwise the side neighbours and upper diagonals are queued, since they may now roll
  * into the gap.
  */
 private void markNeighbors(int col, int row)
 {
  int index = col + (row - 1) * mapWidth;

  switch (cells[index])
  {
  case 2:
  case 5:
 enqueueCell(col, row - 1);
 break;
  default:
 enqueueCell(col - 1, row);
 enqueueCell(col + 1, row);
 enqueueCell(col - 1, row - 1);
 enqueueCell(col + 1, row - 1);
 break;
  }
 }

 /**
  * Advances falling and rolling objects one cell: the first pass picks a move for each queued
  * object, the second applies falls and rolls, and the third handles objects landing on the player
  * or a monster.
  */
 private void planMoves(int viewCol, int viewRow)
 {
  int row;
  int ptr;
  int moveCount;
  int cellIndex;
  byte cell;
  byte mark;
  int m;

  // moveList holds triples: row, queue slot, move kind (0 right, 1 fall, 2 left, 3 land)
  moveCount = 0;
  // Rows are walked bottom-up, so lower objects are planned before those above them.
  for (row = queueHead.length - 1; row >= 0; row--)
  {
 for (ptr = queueHead[row]; ptr != queueTail[row]; ptr++, ptr %= queues[row].length)
 {
  // Consumed slots are skipped, and the head is moved past them only while they lie at the front
  // of the queue.
  if (queues[row][ptr] == -1)
  {
 if (ptr == queueHead[row])
 {
  queueHead[row] = ++queueHead[row] % queues[row].length;
 }
  }
  else
  {
 cellIndex = queues[row][ptr] + row * mapWidth;
 cell = cells[cellIndex];
 if (cell == tileRock || cell == tilePellet)
 {
  // Below empty means fall; below a block, pellet, rock or goal the object rolls left if both the
  // side cell and the cell under it are empty, else right, else it leaves the queue; dirt, brick
  // or anything else below stops it.
  switch (cells[cellIndex + mapWidth])
  {
  case 0:
 moveList[moveCount] = row;
 moveList[moveCount + 1] = ptr;
 moveList[moveCount + 2] = 1;
 moveCount += 3;
 break;
  case 3:
  case 2:
  case 5:
  case 9:
 if (cells[cellIndex - 1] == tileEmpty && cells[cellIndex - 1 + mapWidth] == tileEmpty)
 {
  moveList[moveCount] = row;
  moveList[moveCount + 1] = ptr;
  moveList[moveCount + 2] = 2;
  moveCount += 3;
 }
 else if (cells[cellIndex + 1] == tileEmpty && cells[cellIndex + 1 + mapWidth] == tileEmpty)
 {
  moveList[moveCount] = row;
  moveList[moveCount + 1] = ptr;
  moveList[moveCount + 2] = 0;
  moveCount += 3;
 }
 else
 {
  clearMark(queues[row][ptr], row);
  queues[row][ptr] = -1;
  if (ptr == queueHead[row])
  {
   queueHead[row] = ++queueHead[row] % queues[row].length;
  }
 }
 break;
  // Over the player or a monster the move is recorded as a landing, resolved in the third pass.
  case 6:
  case 8:
  case 7:
 moveList[moveCount] = row;
 moveList[moveCount + 1] = ptr;
 moveList[moveCount + 2] = 3;
 moveCount += 3;
 break;
  default:
 clearMark(queues[row][ptr], row);
 queues[row][ptr] = -1;
 if (ptr == queueHead[row])
 {
  queueHead[row] = ++queueHead[row] % queues[row].length;
 }
 break;
  }
 }
  }
 }
  }
  // Each planned move is rechecked because an earlier move in this pass may have filled the target
  // cell.
  for (m = 0; m < moveCount; m += 3)
  {
 row = moveList[m];
 ptr = moveList[m + 1];
 cellIndex = queues[row][ptr] + row * mapWidth;
 switch (moveList[m + 2])
 {
 case 1:
  if (cells[cellIndex + mapWidth] == tileEmpty)
  {
 moveSprite(backGraphics, cells[cellIndex], queues[row][ptr], row, queues[row][ptr], row + 1, viewCol, viewRow);
 marks[cellIndex] = 0;
 marks[cellIndex + mapWidth] = 2;
 markNeighbors(queues[row][ptr], row);
 // A falling object is handed to the next row's queue, since queues are kept per row.
 int tailIndex = queueTail[row + 1];
 queues[row + 1][tailIndex] = queues[row][ptr];
 queueTail[row + 1] = ++queueTail[row + 1] % queues[row + 1].length;
 queues[row][ptr] = -1;
 if (ptr == queueHead[row])
 {
  queueHead[row] = ++queueHead[row] % queues[row].length;
 }
  }
  break;
 case 0:
  if (cells[cellIndex + 1] == tileEmpty)
  {
 moveSprite(backGraphics, cells[cellIndex], queues[row][ptr], row, queues[row][ptr] + 1, row, viewCol, viewRow);
 marks[cellIndex] = 0;
 marks[cellIndex + 1] = 1;
 markNeighbors(queues[row][ptr], row);
 // A rolling object stays in its row, so the queue slot simply follows its new column.
 queues[row][ptr]++;
  }
  break;
 case 2:
  if (cells[cellIndex - 1] == tileEmpty)
  {
 moveSprite(backGraphics, cells[cellIndex], queues[row][ptr], row, queues[row][ptr] - 1, row, viewCol, viewRow);
 marks[cellIndex] = 0;
 marks[cellIndex - 1] = 3;
 markNeighbors(queues[row][ptr], row);
 queues[row][ptr]--;
  }
  break;
 default:
  break;
 }
  }
  // Queued only after the moves above, so a just-pushed rock is planned on the next step.
  if (pushCol != -1)
  {
 enqueueCell(pushCol, pushRow);
  }
  pushCol = -1;
  // Clearing the player's cell through setTile makes it explode and puts the game into the dying
  // state.
  if (monsterNear && state != stateDying)
  {
 setTile(backGraphics, playerCol, playerRow, (byte) tileEmpty, viewCol, viewRow);
  }
  for (m = 0; m < moveCount; m += 3)
  {
 row = moveList[m];
 ptr = moveList[m + 1];
 cellIndex = queues[row][ptr] + row * mapWidth;
 if (moveList[m + 2] == 3)
 {
  mark = marks[cellIndex];
  // Only an object that moved in the last step crushes; one already resting on the player or a
  // monster does nothing.
  if (mark == 1 || mark == 2 || mark == 3)
  {
 // The player's cell is cleared and the game enters dying; a monster's cell instead becomes a
 // pellet explosion through setTile.
 if (cells[cellIndex + mapWidth] == tileStart && state != stateDying)
 {
  setTile(backGraphics, queues[row][ptr], row + 1, (byte) tileEmpty, viewCol, viewRow);
  state = stateDying;
 }
 else
 {
  setTile(backGraphics, queues[row][ptr], row + 1, (byte) tilePellet, viewCol, viewRow);
 }
  }
 }
  }
 }

 /**
  * Runs the world while the view scrolls from the goal towards the player; the player's cell shows
  * the goal tile meanwhile.
  */
 private void updateSearching(int delta)
 {
  int viewCol = scrollX / tileWidth;
  int viewRow = scrollY / tileHeight;

  frameTimer -= delta;
  if (frameTimer <= 0)
  {
 moveSprite(backGraphics, (byte) tileGoal, playerCol, playerRow, playerCol, playerRow, viewCol, viewRow);
 planMoves(viewCol, viewRow);
 moveMonsters(viewCol, viewRow);
 frameTimer = frameInterval;
 animFrame++;
  }
  followPlayer(viewCol, viewRow);
  // Switches to appearing on the first call in which neither axis is scrolling, which is at once
  // when the player already sits well inside the view.
  if (!scrollingX && !scrollingY)
  {
 state = stateAppearing;
  }
 }

 /**
  * Keeps the world running while the player's cell shows the goal tile, then after appearTimer
  * places the player and starts play.
  */
 private void updateAppearing(int delta)
 {
  int viewCol = scrollX / tileWidth;
  int viewRow = scrollY / tileHeight;

  frameTimer -= delta;
  if (frameTimer <= 0)
  {
 moveSprite(backGraphics, (byte) tileGoal, playerCol, playerRow, playerCol, playerRow, viewCol, viewRow);
 planMoves(viewCol, viewRow);
 moveMonsters(viewCol, viewRow);
 frameTimer = frameInterval;
 animFrame++;
  }
  appearTimer -= delta;
  if (appearTimer <= 0)
  {
 // Replacing the goal tile with the start tile makes the player visible; directions pressed during
 // the appearance are discarded.
 moveSprite(backGraphics, (byte) tileStart, playerCol, playerRow, playerCol, playerRow, viewCol, viewRow);
 moveDirection = 0;
 queuedDirection = 0;
 state = stateCollecting;
  }
 }

 /**
  * Only this state moves the player; the clock runs down per update and reaching zero switches to
  * out of time.
  */
 private void updateCollecting(int delta)
 {
  int viewCol = scrollX / tileWidth;
  int viewRow = scrollY / tileHeight;

  frameTimer -= delta;
  if (frameTimer <= 0)
  {
 movePlayer(delta, viewCol, viewRow);
 planMoves(viewCol, viewRow);
 moveMonsters(viewCol, viewRow);
 frameTimer = frameInterval;
 animFrame++;
  }
  timeLeft -= delta;
  if (timeLeft <= 0)
  {
 timeLeft = 0;
 state = stateOutOfTime;
  }
  followPlayer(viewCol, viewRow);
 }

 /**
  * Also runs the out-of-time state; after deathTimer a life is lost and either the game ends or
  * the level restarts from its layout.
  */
 private void updateDying(int delta)
 {
  int viewCol = scrollX / tileWidth;
  int viewRow = scrollY / tileHeight;

  frameTimer -= delta;
  if (frameTimer <= 0)
  {
 planMoves(viewCol, viewRow);
 moveMonsters(viewCol, viewRow);
 frameTimer = frameInterval;
 animFrame++;
  }
  followPlayer(viewCol, viewRow);
  deathTimer -= delta;
  if (deathTimer <= 0)
  {
 lives--;
 if (lives == 0)
 {
  state = stateGameOver;
 }
 else
 {
  // loadLevel overwrites this state with appearing, because startAtGoal is false.
  state = stateSearching;
  startAtGoal = false;
  loadLevel(levelIndex);
 }
  }
 }

 /**
  * Converts the remaining time to score after the level is cleared, waits levelTimer, then loads
  * the next level or reports the game finished.
  */
 private void updateExit(int delta)
 {
  int viewCol = scrollX / tileWidth;
  int viewRow = scrollY / tileHeight;

  frameTimer -= delta;
  if (frameTimer <= 0)
  {
 frameTimer = frameInterval;
 animFrame++;
  }
  followPlayer(viewCol, viewRow);
  // A key release adds all whole seconds at once; for example 2500 ms adds 2 points and the clock
  // is zeroed.
  if (fireRequested)
  {
 score += timeLeft / 1000;
 timeLeft = 0;
  }
  // remaining time is turned into score one second per tick
  timeLeft -= 1000;
  if (timeLeft <= 0)
  {
 timeLeft = 0;
 // Once the clock is empty, the two-second pause before the next level counts down.
 levelTimer -= delta;
 if (levelTimer <= 0)
 {
  levelIndex++;
  // Clearing the last layout ends the game as finished while running stays true.
  if (levelIndex == MapData.layouts.length)
  {
   finished = true;
  }
  else
  {
   // Passes the index after the level about to load, then opens it on the goal like a fresh level.
   unlockLevels(levelIndex + 1);
   startAtGoal = true;
   loadLevel(levelIndex);
  }
 }
  }
  else
  {
 // Each update during the countdown takes 1000 ms and gives 1 point, so 2500 ms yields 2 points
 // before the clock hits zero.
 score++;
  }
 }

 /**
  * Lets the world keep moving under the game-over overlay, then stops the game when gameOverTimer
  * expires.
  */
 private void updateGameOver(int delta)
 {
  int viewCol = scrollX / tileWidth;
  int viewRow = scrollY / tileHeight;

  frameTimer -= delta;
  if (frameTimer <= 0)
  {
 planMoves(viewCol, viewRow);
 moveMonsters(viewCol, viewRow);
 frameTimer = frameInterval;
 animFrame++;
  }
  followPlayer(viewCol, viewRow);
  gameOverTimer -= delta;
  if (gameOverTimer <= 0)
  {
 running = false;
 finished = true;
  }
 }

 /**
  * Applies pending input, grants extra lives, then runs the handler for the current state with the
  * elapsed milliseconds.
  */
 public void update(int delta, int unused)
 {
  // Giving up only takes effect during normal play and costs a life through the dying state.
  if (giveUpPending)
  {
 giveUpPending = false;
 if (state == stateCollecting)
 {
  state = stateDying;
 }
  }
  if (pendingCommand == 1 || pendingCommand == -1)
  {
 // Adding the level count before the modulo keeps the index non-negative; with 5 levels, index 0
 // and command -1 gives (5 + 0 - 1) % 5 = 4.
 levelIndex = (MapData.sizes.length + levelIndex + pendingCommand) % MapData.sizes.length;
 startAtGoal = false;
 loadLevel(levelIndex);
 pendingCommand = 0;
  }
  else if (pendingCommand == 2)
  {
 // Centres the view on the player, clamps it to the map and repaints it fully, since the jump can
 // exceed one tile.
 scrollX = playerCol - viewCols / 2;
 if (scrollX < 0)
 {
  scrollX = 0;
 }
 else if (scrollX > mapWidth - viewCols)
 {
  scrollX = mapWidth - viewCols;
 }
 scrollY = playerRow - viewRows / 2;
 if (scrollY < 0)
 {
  scrollY = 0;
 }
 else if (scrollY > mapHeight - viewRows)
 {
  scrollY = mapHeight - viewRows;
 }
 scrollX *= tileWidth;
 scrollY *= tileHeight;
 renderView(cells, scrollX / tileWidth, scrollY / tileHeight, mapWidth, mapHeight, gameHost.getViewCols(), gameHost.getViewRows());
 pendingCommand = 0;
  }
  else if (pendingCommand == 3)
  {
 scrollingX = true;
 scrollingY = true;
 pendingCommand = 0;
  }
  // At most one life is granted per update; with the threshold starting at 100, lives come at 101,
  // 201, 401 points and so on.
  if (score > extraLifeScore && lives != 0)
  {
 lives++;
 extraLifeScore *= 2;
  }
  switch (state)
  {
  case 0:
 updateCollecting(delta);
 break;
  case 1:
 updateSearching(delta);
 break;
  case 2:
 updateAppearing(delta);
 break;
  // Out of time shares the dying handler, so it costs a life exactly like being crushed.
  case 3:
  case 4:
 updateDying(delta);
 break;
  case 5:
 updateExit(delta);
 break;
  case 6:
 updateGameOver(delta);
 break;
  default:
 break;
  }
 }

 /**
  * Starts scrolling an axis when the player comes within its margin of a view edge and moves the
  * view one pixel per call until the player is at least half a view from both edges, then clamps
  * to the map; viewCol and viewRow are the tile origin before this call.
  */
 private void followPlayer(int viewCol, int viewRow)
 {
  if (!scrollingX)
  {
 // The right-hand test counts the player's own cell; for example with 11 columns, margin 4 and
 // viewCol 0, a player at column 7 gives 0 + 11 - 7 = 4, which is less than 5, so scrolling
 // starts.
 scrollingX = playerCol - viewCol < scrollMarginX || viewCol + viewCols - playerCol < scrollMarginX + 1;
  }
  if (!scrollingY)
  {
 scrollingY = playerRow - viewRow < scrollMarginY || viewRow + viewRows - playerRow < scrollMarginY + 1;
  }
  if (scrollingX)
  {
 if (playerCol - viewCol >= halfViewCols && viewCol + viewCols - playerCol >= halfViewCols)
 {
  scrollingX = false;
 }
 else if (playerCol - viewCol < halfViewCols)
 {
  scrollX--;
 }
 else if (viewCol + viewCols - playerCol < halfViewCols)
 {
  scrollX++;
 }
  }
  if (scrollingY)
  {
 if (playerRow - viewRow >= halfViewRows && viewRow + viewRows - playerRow >= halfViewRows)
 {
  scrollingY = false;
 }
 else if (playerRow - viewRow < halfViewRows)
 {
  scrollY--;
 }
 else if (viewRow + viewRows - playerRow < halfViewRows)
 {
  scrollY++;
 }
  }
  // Horizontal scrolling may go one tile further than vertical, to (mapWidth - viewCols + 1)
  // tiles.
  if (scrollX < 0)
  {
 scrollX = 0;
 scrollingX = false;
  }
  else if (scrollX > (mapWidth - viewCols + 1) * tileWidth - 1)
  {
 scrollX = (mapWidth - viewCols + 1) * tileWidth;
 scrollingX = false;
  }
  if (scrollY < 0)
  {
 scrollY = 0;
 scrollingY = false;
  }
  else if (scrollY > (mapHeight - viewRows) * tileHeight)
  {
 scrollY = (mapHeight - viewRows) * tileHeight;
 scrollingY = false;
  }
  // The buffer is shifted only when the tile origin changes; pixel movement within a tile is
  // handled by the offset in drawContent.
  if (viewCol != scrollX / tileWidth || viewRow != scrollY / tileHeight)
  {
 scrollView(cells, scrollX / tileWidth, scrollY / tileHeight, mapWidth, mapHeight, viewCols, viewRows);
  }
 }

 /**
  * Moves the player one cell in the held or queued direction and resolves what occupies the target
  * cell, reverting to the previous cell when it is blocked.
  */
 private void movePlayer(int unused, int viewCol, int viewRow)
 {
  Graphics graphics = backGraphics;
  int newIndex;
  int dir = moveDirection;
  if (dir == 0 && queuedDirection != 0)
  {
 dir = queuedDirection;
  }
  queuedDirection = 0;
  switch (dir)
  {
  case 1:
 playerCol--;
 break;
  case 2:
 playerRow--;
 break;
  case 3:
 playerCol++;
 break;
  case 4:
 playerRow++;
 break;
  default:
 break;
  }
  newIndex = playerCol + playerRow * mapWidth;
  // Empty and dirt cells (0 and 1) let the player pass unchanged.
  switch (cells[newIndex])
  {
  case 0:
  case 1:
 break;
  case 2:
 pelletsLeft--;
 // When the counter would go below zero, it stays at 0 and the pellet scores extraPelletScore
 // points instead of 1.
 if (pelletsLeft < 0)
 {
  pelletsLeft = 0;
  score += extraPelletScore;
 }
 else
 {
  score++;
 }
 break;
  // A rock moves only sideways, when the cell beyond it is empty and the rock is resting on
  // something; otherwise, and for any vertical push, the player stays put.
  case 5:
 if (playerCol < lastCol)
 {
  if (cells[newIndex - 1] == tileEmpty && cells[newIndex + mapWidth] != tileEmpty)
  {
   moveSprite(graphics, (byte) tileRock, playerCol, playerRow, playerCol - 1, playerRow, viewCol, viewRow);
   pushCol = playerCol - 1;
   pushRow = playerRow;
  }
  else
  {
   playerCol = lastCol;
   playerRow = lastRow;
  }
 }
 else if (playerCol > lastCol)
 {
  if (cells[newIndex + 1] == tileEmpty && cells[newIndex + mapWidth] != tileEmpty)
  {
   moveSprite(graphics, (byte) tileRock, playerCol, playerRow, playerCol + 1, playerRow, viewCol, viewRow);
   pushCol = playerCol + 1;
   pushRow = playerRow;
  }
  else
  {
   playerCol = lastCol;
   playerRow = lastRow;
  }
 }
 else
 {
  playerCol = lastCol;
  playerRow = lastRow;
 }
 break;
  // The goal can be entered only once all required pellets are collected, which starts the bonus
  // countdown.
  case 9:
 if (pelletsLeft == 0)
 {
  state = stateBonus;
 }
 else
 {
  playerCol = lastCol;
  playerRow = lastRow;
 }
 break;
  default:
 playerCol = lastCol;
 playerRow = lastRow;
 break;
  }
  // On a real move the player tile is moved and the vacated cell is treated like any other gap, so
  // objects above can fall into it.
  if (lastCol != playerCol || lastRow != playerRow)
  {
 moveSprite(graphics, (byte) tileStart, lastCol, lastRow, playerCol, playerRow, viewCol, viewRow);
 if (lastCol != -1)
 {
  markNeighbors(lastCol, lastRow);
 }
 lastCol = playerCol;
 lastRow = playerRow;
  }
  // While the exit is open, its animated frame is painted every step without changing the cell,
  // which makes it stand out from a closed goal.
  if (pelletsLeft == 0 && (playerCol != goalCol || playerRow != goalRow))
  {
 int drawX = (goalCol - viewCol) * tileWidth;
 int drawY = (goalRow - viewRow) * tileHeight;
 int frame = animFrame % tileImages[tileGoal].length;
 if (drawX >= 0 && drawX < tileWidth * viewCols && drawY >= 0 && drawY < tileHeight * viewRows)
 {
  backGraphics.drawImage(tileImages[tileGoal][frame], drawX, drawY, Graphics.TOP | Graphics.LEFT);
 }
  }
 }

 /**
  * Moves each live monster one cell by trying turns in a fixed order, notes any monster next to
  * the player, and queues objects around each vacated cell.
  */
 private void moveMonsters(int viewCol, int viewRow)
 {
  Graphics graphics = backGraphics;

  for (int m = 0; m < monsterDirs.length; m++)
  {
 if (monsterDirs[m] == -1)
 {
  continue;
 }
 int oldCol = monsterCols[m];
 int oldRow = monsterRows[m];
 int oldIndex = oldCol + oldRow * mapWidth;
 byte oldCell = cells[oldIndex];
 int moved = 0;
 // try directions starting one turn back from the current heading
 for (int turn = 0; turn < 4 && moved == 0; turn++)
 {
  // The order starts one step anticlockwise of the heading; for example heading up (1) tries left,
  // up, right, then down, so monsters follow the wall on their left.
  switch ((monsterDirs[m] + turn + 3) % 4)
  {
  case 0:
  {
   // Left, right and down moves are refused while the object directly above the monster moved last
   // step, so a monster does not step out from under a falling rock.
   byte mark = marks[oldIndex - mapWidth];
   if (cells[oldIndex - 1] == tileEmpty && mark != 1 && mark != 2 && mark != 3)
   {
    monsterCols[m]--;
    monsterDirs[m] = 0;
    moved = 1;
   }
   break;
  }
  case 1:
   if (cells[oldIndex - mapWidth] == tileEmpty)
   {
    monsterRows[m]--;
    monsterDirs[m] = 1;
    moved = 1;
   }
   break;
  case 2:
  {
   byte mark = marks[oldIndex - mapWidth];
   if (cells[oldIndex + 1] == tileEmpty && mark != 1 && mark != 2 && mark != 3)
   {
    monsterCols[m]++;
    monsterDirs[m] = 2;
    moved = 1;
   }
   break;
  }
  case 3:
  {
   byte mark = marks[oldIndex - mapWidth];
   if (cells[oldIndex + mapWidth] == tileEmpty && mark != 1 && mark != 2 && mark != 3)
   {
    monsterRows[m]++;
    monsterDirs[m] = 3;
    moved = 1;
   }
   break;
  }
  default:
   break;
  }
 }
 int distCol = monsterCols[m] - playerCol;
 int distRow = monsterRows[m] - playerRow;
 if (distCol < 0)
 {
  distCol = -distCol;
 }
 if (distRow < 0)
 {
  distRow = -distRow;
 }
 // Only orthogonal neighbours count; a diagonal monster does not trigger the explosion.
 if ((distRow == 1 && distCol == 0) || (distCol == 1 && distRow == 0))
 {
  monsterNear = true;
 }
 if (moved != 0 && (oldCol != monsterCols[m] || oldRow != monsterRows[m]))
 {
  moveSprite(graphics, oldCell, oldCol, oldRow, monsterCols[m], monsterRows[m], viewCol, viewRow);
  if (oldCol != -1)
  {
 markNeighbors(oldCol, oldRow);
  }
 }
  }
 }

 /**
  * Sets a cell to tile as an explosion: the 3x3 block around it is also changed, recursing into
  * player and monster cells, and cells around the blast are queued so loosened objects can fall.
  */
 private void setTile(Graphics graphics, int col, int row, byte tile, int viewCol, int viewRow)
 {
  int index = col + row * mapWidth;
  int r;
  int c;
  int neighborIndex;

  // A monster standing here is marked dead, and setting over the player's cell puts the game into
  // the dying state.
  if (cells[index] == tileSpawnA || cells[index] == tileSpawnB)
  {
 for (int m = 0; m < monsterDirs.length; m++)
 {
  if (monsterCols[m] == col && monsterRows[m] == row)
  {
   monsterDirs[m] = -1;
  }
 }
  }
  else if (cells[index] == tileStart)
  {
 state = stateDying;
  }
  cells[index] = tile;
  int drawX = (col - viewCol) * tileWidth;
  int drawY = (row - viewRow) * tileHeight;
  if (drawX >= 0 && drawX < tileWidth * viewCols && drawY >= 0 && drawY < tileHeight * viewRows)
  {
 graphics.drawImage(tileImages[tile][0], drawX, drawY, Graphics.TOP | Graphics.LEFT);
  }
  // the blast spreads to the surrounding 3x3 cells
  for (r = row - 1; r <= row + 1; r++)
  {
 neighborIndex = r * mapWidth + col - 1;
 c = col - 1;
 while (c <= col + 1)
 {
  // Pellets, blocks and the goal survive; a player cell explodes to empty, a monster cell explodes
  // into pellets, and everything else takes the blast tile.
  switch (cells[neighborIndex])
  {
  case 2:
  case 3:
  case 9:
   break;
  case 6:
   setTile(graphics, c, r, (byte) tileEmpty, viewCol, viewRow);
   break;
  case 7:
  case 8:
   setTile(graphics, c, r, (byte) tilePellet, viewCol, viewRow);
   break;
  default:
   cells[neighborIndex] = tile;
   drawX = (c - viewCol) * tileWidth;
   drawY = (r - viewRow) * tileHeight;
   if (drawX >= 0 && drawX < tileWidth * viewCols && drawY >= 0 && drawY < tileHeight * viewRows)
   {
       graphics.drawImage(tileImages[tile][0], drawX, drawY, Graphics.TOP | Graphics.LEFT);
   }
   break;
  }
  c++;
  neighborIndex++;
 }
  }
  // Covers two rows above the centre because a cleared cell can free an object up to two rows
  // higher.
  for (r = row - 2; r <= row + 1; r++)
  {
 for (c = col - 2; c <= col + 2; c++)
 {
  enqueueCell(c, r);
 }
  }
 }

 /**
  * Moves a tile from one cell to another, clearing and repainting the old cell and writing and
  * painting the new one; equal old and new positions redraw a cell with a new tile, and -1 skips a
  * side.
  */
 private void moveSprite(Graphics graphics, byte tile, int oldCol, int oldRow, int newCol, int newRow, int viewCol, int viewRow)
 {
  if (oldCol != -1 && oldRow != -1)
  {
 int oldIndex = oldCol + oldRow * mapWidth;
 cells[oldIndex] = (byte) tileEmpty;
 int oldX = (oldCol - viewCol) * tileWidth;
 int oldY = (oldRow - viewRow) * tileHeight;
 if (oldX >= 0 && oldX < tileWidth * viewCols && oldY >= 0 && oldY < tileHeight * viewRows)
 {
  graphics.drawImage(tileImages[tileEmpty][0], oldX, oldY, Graphics.TOP | Graphics.LEFT);
 }
  }
  if (newCol != -1 && newRow != -1)
  {
 int newIndex = newCol + newRow * mapWidth;
 cells[newIndex] = tile;
 int frame = animFrame % tileImages[tile].length;
 int newX = (newCol - viewCol) * tileWidth;
 int newY = (newRow - viewRow) * tileHeight;
 if (newX >= 0 && newX < tileWidth * viewCols && newY >= 0 && newY < tileHeight * viewRows)
 {
  graphics.drawImage(tileImages[tile][frame], newX, newY, Graphics.TOP | Graphics.LEFT);
 }
  }
 }

 /**
  * Double buffering: the previous picture is copied, shifted by one tile, into the other buffer,
  * then only the newly exposed column or row is drawn.
  */
 private void scrollView(byte[] cells, int col, int row, int width, int height, int cols, int rows)
 {
  // The other buffer's Graphics becomes the target, so the picture is never drawn onto itself.
  Image previous = currentBuffer;
  bufferIndex = ++bufferIndex % 2;
  Image image = buffers[bufferIndex];
  Graphics graphics = bufferGraphics[1];
  if (previous != buffers[0])
  {
 graphics = bufferGraphics[0];
  }
  int dx = 0;
  int dy = 0;
  int edgeRow = -1;
  int edgeCol = -1;
  // A view that moved left shifts the old picture right by one tile and exposes the left column,
  // and the other directions follow the same pattern; a move of several tiles still shifts by only
  // one.
  if (col < lastViewCol)
  {
 dx = tileWidth;
 edgeCol = 0;
  }
  else if (col > lastViewCol)
  {
 dx = -tileWidth;
 edgeCol = cols - 1;
  }
  if (row < lastViewRow)
  {
 dy = tileHeight;
 edgeRow = 0;
  }
  else if (row > lastViewRow)
  {
 dy = -tileHeight;
 edgeRow = rows - 1;
  }
  lastViewCol = col;
  lastViewRow = row;
  // shift the old picture and redraw only the uncovered edge
  graphics.drawImage(previous, dx, dy, Graphics.TOP | Graphics.LEFT);
  // The exposed column is drawn cell by cell downward, stopping if the index leaves the map.
  if (edgeCol != -1)
  {
 int x = edgeCol * tileWidth;
 int y = 0;
 int index = col + edgeCol + row * width;
 for (int k = 0; k < rows && index >= 0 && index < cells.length; k++)
 {
  drawFrame(graphics, cells[index], x, y);
  index += width;
  y += tileHeight;
 }
  }
  if (edgeRow != -1)
  {
 int x = 0;
 int y = edgeRow * tileHeight;
 int index = col + (row + edgeRow) * width;
 for (int k = 0; k < cols && index >= 0 && index < cells.length; k++)
 {
  drawFrame(graphics, cells[index], x, y);
  index++;
  x += tileWidth;
 }
  }
  currentBuffer = image;
  backGraphics = graphics;
 }

 /**
  * Draws the current animation frame of a tile at pixel position x, y.
  */
 private void drawFrame(Graphics graphics, byte tile, int x, int y)
 {
  int frame = animFrame % tileImages[tile].length;
  graphics.drawImage(tileImages[tile][frame], x, y, Graphics.TOP | Graphics.LEFT);
 }

 /**
  * Paints the whole view from cell col,row into the current buffer and records that origin for
  * later scrolls.
  */
 private void renderView(byte[] cells, int col, int row, int width, int height, int cols, int rows)
 {
  Graphics graphics = backGraphics;
  int y = 0;
  int index = col + row * width;
  for (int r = 0; r < rows; r++)
  {
 int x = 0;
 int cellIndex = index;
 for (int c = 0; c < cols; c++)
 {
  byte tile;
  // Positions beyond the map's width or height are painted as block tiles.
  if (c < mapWidth && r < mapHeight)
  {
   tile = cells[cellIndex];
  }
  else
  {
   tile = (byte) tileBlock;
  }
  int frame = animFrame % tileImages[tile].length;
  graphics.drawImage(tileImages[tile][frame], x, y, Graphics.TOP | Graphics.LEFT);
  x += tileWidth;
  cellIndex++;
 }
 y += tileHeight;
 index += width;
  }
  lastViewCol = col;
  lastViewRow = row;
 }

 /**
  * False after game over or onDestroy.
  */
 public boolean isRunning()
 {
  return running;
 }

 /**
  * True when the game ends, either by game over or by clearing the last level.
  */
 public boolean isFinished()
 {
  return finished;
 }
}
