/*
 * Builds and draws the seven piece shapes as TiledLayers over Board.blockImage. initTemplates must
 * run before create, and it needs Board.blockImage and Board.cellSize to be ready. buildTemplate
 * turns each type's tile maps, one per rotation frame, into layers shifted into that type's
 * 16-tile group. create copies a template and places it on the grid, and then setPosition and
 * paint act only on the current frame's layer. A copy takes the template's own layers array, so
 * every shape of one type shares the same TiledLayer objects and their positions.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.TiledLayer;

public final class Shape {
	public TiledLayer[] layers;
	public int frame;
	public int gridX; public int gridY;
	public int tileOffset;
	/**
	 * Filled by initTemplates and indexed by type 0 to 6. create reads it.
	 */
	public static Shape[] templates = new Shape[7];
	
	public Shape() {
	}
	
	/**
	 * Only the array reference is copied, so the new shape and its source share the same layers.
	 */
	private Shape(Shape source) {
		this.layers = source.layers;
		this.frame = source.frame;
		this.gridX = source.gridX;
		this.gridY = source.gridY;
		this.tileOffset = source.tileOffset;
	}
	
	/**
	 * The group argument becomes tileOffset, the 16-tile group, while this.frame stays 0.
	 */
	private Shape(int gX, int gY, int group, int[][][] mapData) {
		this.gridX = gX;
		this.gridY = gY;
		this.tileOffset = group;
		// One layer for each rotation frame, sized by the width of that frame's first row and by
		// its row count.
		this.layers = new TiledLayer[mapData.length];
		for(int i = 0; i < mapData.length; ++i) {
			this.layers[i] = new TiledLayer(
					mapData[i][0].length, mapData[i].length,
					Board.blockImage,
					Board.cellSize, Board.cellSize);
			for(int j = 0; j < mapData[i].length; ++j) {
				for(int k = 0; k < mapData[i][j].length; ++k) {
					// A 0 stays an empty cell, and each other value is moved into the group's
					// block of 16. For example, tile 4 in group 2 becomes 36.
					this.layers[i].setCell(k, j, (mapData[i][j][k] != 0)? (mapData[i][j][k] + this.tileOffset * 16) : 0);
					// This position has no Board.originX or originY added; setPosition adds them
					// later.
					this.layers[i].setPosition(this.gridX * Board.cellSize, this.gridY * Board.cellSize);
				}
			}
		}
	}
	
	public static void initTemplates() {
		templates[0] = buildTemplate(0);	// T
		templates[1] = buildTemplate(1);	// L
		templates[2] = buildTemplate(2);	// J
		templates[3] = buildTemplate(3);	// S
		templates[4] = buildTemplate(4);	// Z
		templates[5] = buildTemplate(5);	// I
		templates[6] = buildTemplate(6);	// O (square)
	}
	
	/**
	 * Any type outside 1 to 6 takes the default case, which gives four frames in group 1. Types 3
	 * and 4 and the straight piece have two frames, and the square has one.
	 */
	private static Shape buildTemplate(int type) {
		int[][][] records = null;
		int block = 0;
		switch(type) {
		default:
			records = new int[4][][];
			records[0] = new int[][] {
					{  0,  4,  0},
					{ 13, 10, 15}
			};
			records[1] = new int[][] {
					{  0,  4},
					{ 13,  7},
					{  0, 12}
			};
			records[2] = new int[][] {
					{ 13,  2, 15},
					{  0, 12,  0}
			};
			records[3] = new int[][] {
					{  4,  0},
					{  5, 15},
					{ 12,  0}
			};
			block = 1;
			break;
		case 1:
			records = new int[4][][];
			records[0] = new int[][] {
					{  4,  0},
					{  8,  0},
					{  9, 15}
			};
			records[1] = new int[][] {
					{  0,  0,  4},
					{ 13, 14, 11}
			};
			records[2] = new int[][] {
					{ 13,  3},
					{  0,  8},
					{  0, 12}
			};
			records[3] = new int[][] {
					{  1, 14, 15},
					{ 12,  0,  0}
			};
			block = 2;
			break;
		case 2:
			records = new int[4][][];
			records[0] = new int[][] {
					{  0,  4},
					{  0,  8},
					{ 13, 11}
			};
			records[1] = new int[][] {
					{ 13, 14,  3},
					{  0,  0, 12}
			};
			records[2] = new int[][] {
					{  1, 15},
					{  8,  0},
					{ 12,  0}
			};
			records[3] = new int[][] {
					{  4,  0,  0},
					{  9, 14, 15}
			};
			block = 5;
			break;
		case 3:
			records = new int[2][][];
			records[0] = new int[][] {
					{  0,  1, 15},
					{ 13, 11,  0}
			};
			records[1] = new int[][] {
					{  4,  0},
					{  9,  3},
					{  0, 12}
			};
			block = 3;
			break;
		case 4:
			records = new int[2][][];
			records[0] = new int[][] {
					{ 13,  3,  0},
					{  0,  9, 15}
			};
			records[1] = new int[][] {
					{  0,  4},
					{  1, 11},
					{ 12,  0}
			};
			block = 0;
			break;
		case 5:
			records = new int[2][][];
			records[0] = new int[][] {
					{ 13, 14, 14, 15}
			};
			records[1] = new int[][] {
					{  4},
					{  8},
					{  8},
					{ 12}
			};
			block = 4;
			break;
		case 6:
			records = new int[1][][];
			records[0] = new int[][] {
					{  1,  3},
					{  9, 11}
			};
			block = 6;
			break;
		}
		// Each template starts at grid 0,0 in frame 0.
		return new Shape(0, 0, block, records);
	}

	/**
	 * A null entry in templates, before initTemplates has run, makes the copy fail.
	 */
	public static Shape create(int gX, int gY, int type) {
		Shape styled = new Shape(templates[type]);
		styled.setPosition(gX, gY);
		return styled;
	}
	
	public final void paint(Graphics graph) {
		this.layers[this.frame].paint(graph);
	}
	/**
	 * Example: grid 2,3 with a cellSize of 16 puts the layer at 32 + originX, 48 + originY. Layers
	 * for other frames keep whatever position they had before.
	 */
	public final void setPosition(int x, int y) {
		this.gridX = x;
		this.gridY = y;
		this.layers[this.frame].setPosition(
				this.gridX * Board.cellSize + Board.originX, 
				this.gridY * Board.cellSize + Board.originY);
	}
	
}
