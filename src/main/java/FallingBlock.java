import javax.microedition.lcdui.game.TiledLayer;

/**
 * One block tile drawn as a single-cell layer, with its grid and pixel position kept side by side.
 */
public final class FallingBlock {
    public int pixelX; public int pixelY;
    public int speed;
    public int row; public int col; public int targetRow;
    public int targetY;
    public TiledLayer layer;
    public int tile;

    public FallingBlock(int col, int row, int targetRow, int speed, int group) {
        this.pixelX = col * Board.cellSize;
        this.pixelY = row * Board.cellSize;
        this.row = row;
        this.col = col;
        this.targetRow = targetRow;
        this.targetY = targetRow * Board.cellSize;
        this.speed = speed;
        this.tile = 16 * group + 16; // the unlinked tile 16 of the block's group

        this.layer = new TiledLayer(1, 1, Board.blockImage, Board.cellSize, Board.cellSize);
        this.layer.setCell(0, 0, this.tile);
        this.layer.setPosition(this.pixelX, this.pixelY);
    }
    /**
     * Same as the first constructor, but offsetX and offsetY are pixel offsets added on top of the
     * grid position.
     */
    public FallingBlock(int offsetX, int offsetY, int col, int row, int targetRow, int speed, int group) {
        this.pixelX = offsetX + col * Board.cellSize;
        this.pixelY = offsetY + row * Board.cellSize;
        this.row = row;
        this.col = col;
        this.targetRow = targetRow;
        // offsetY is added to targetY as well, just as it is to pixelY.
        this.targetY = offsetY + targetRow * Board.cellSize;
        this.speed = speed;
        this.tile = 16 * group + 16; // the unlinked tile 16 of the block's group

        this.layer = new TiledLayer(1, 1, Board.blockImage, Board.cellSize, Board.cellSize);
        this.layer.setCell(0, 0, this.tile);
        this.layer.setPosition(this.pixelX, this.pixelY);
    }
}
