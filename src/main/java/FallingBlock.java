import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * One block tile drawn as a single-cell layer, with its grid and pixel position kept side by side.
 */
public final class FallingBlock {
    public int pixelX; public int pixelY;
    public int kind;
    public int row; public int col; public int height;
    public int pixelHeight;
    public TiledLayer layer;
    public int cell;

    public FallingBlock(int col, int row, int height, int kind, int id) {
        this.pixelX = col * Board.cellSize;
        this.pixelY = row * Board.cellSize;
        this.row = row;
        this.col = col;
        this.height = height;
        this.pixelHeight = height * Board.cellSize;
        this.kind = kind;
        this.cell = 16 * id + 16; // first tile of the block's 16-tile group

        this.layer = new TiledLayer(1, 1, Board.blockImage, Board.cellSize, Board.cellSize);
        this.layer.setCell(0, 0, this.cell);
        ((Layer) this.layer).setPosition(this.pixelX, this.pixelY);
    }
    /**
     * Same as the first constructor, but colFlag and rowFlag are pixel offsets added on top of the
     * grid position.
     */
    public FallingBlock(int colFlag, int rowFlag, int col, int row, int height, int kind, int id) {
        this.pixelX = colFlag + col * Board.cellSize;
        this.pixelY = rowFlag + row * Board.cellSize;
        this.row = row;
        this.col = col;
        this.height = height;
        // rowFlag is added to the height as well, just as it is to pixelY.
        this.pixelHeight = rowFlag + height * Board.cellSize;
        this.kind = kind;
        this.cell = 16 * id + 16; // first tile of the block's 16-tile group

        this.layer = new TiledLayer(1, 1, Board.blockImage, Board.cellSize, Board.cellSize);
        this.layer.setCell(0, 0, this.cell);
        ((Layer) this.layer).setPosition(this.pixelX, this.pixelY);
    }
}
