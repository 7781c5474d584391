/*
 * Stand-in for MicroEmulator's javax.microedition.lcdui.game.TiledLayer, which the build puts ahead of
 * MicroEmulator on the run and test classpath. MicroEmulator's setStaticTileSet keeps the old image
 * (it assigns img to itself), so a level's tile sheet never reached the layer. This replacement holds
 * only the members the game calls: the constructor, setStaticTileSet, setCell and paint (setPosition
 * is Layer's).
 */
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledLayer extends Layer
{
	private final int columns;
	private final int rows;
	/** Tile per cell, [row][column]; 0 is an empty cell, n is tile n of the sheet counted from 1. */
	private final int[][] cells;
	private Image image;
	private int tileWidth;
	private int tileHeight;
	private int tileCount;

	public TiledLayer(int columns, int rows, Image image, int tileWidth, int tileHeight)
	{
		super(0, 0, columns * tileWidth, rows * tileHeight, true);
		this.columns = columns;
		this.rows = rows;
		this.cells = new int[rows][columns];
		setStaticTileSet(image, tileWidth, tileHeight);
	}

	/** Takes a new tile sheet; cells keep their tiles unless the new sheet has fewer. */
	public void setStaticTileSet(Image image, int tileWidth, int tileHeight)
	{
		if (tileWidth < 1 || tileHeight < 1 || image.getWidth() % tileWidth != 0 || image.getHeight() % tileHeight != 0)
		{
			throw new IllegalArgumentException();
		}
		int count = (image.getWidth() / tileWidth) * (image.getHeight() / tileHeight);
		if (count < this.tileCount)
		{
			for (int row = 0; row < this.rows; row++)
			{
				for (int column = 0; column < this.columns; column++)
				{
					this.cells[row][column] = 0;
				}
			}
		}
		this.image = image;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.tileCount = count;
		setSize(this.columns * tileWidth, this.rows * tileHeight);
	}

	public void setCell(int column, int row, int tile)
	{
		if (tile < 0 || tile > this.tileCount)
		{
			throw new IndexOutOfBoundsException("tile " + tile + " of " + this.tileCount);
		}
		this.cells[row][column] = tile;
	}

	public final void paint(Graphics g)
	{
		if (!isVisible())
		{
			return;
		}
		int perRow = this.image.getWidth() / this.tileWidth;
		for (int row = 0; row < this.rows; row++)
		{
			for (int column = 0; column < this.columns; column++)
			{
				int tile = this.cells[row][column] - 1;
				if (tile >= 0)
				{
					g.drawRegion(this.image, (tile % perRow) * this.tileWidth, (tile / perRow) * this.tileHeight,
							this.tileWidth, this.tileHeight, Sprite.TRANS_NONE,
							getX() + column * this.tileWidth, getY() + row * this.tileHeight, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
}
