import javax.microedition.lcdui.Graphics;

/**
 * Draws tiles turned a quarter turn: a tile at (x, y) goes to (480 - y - extent, x).
 */
public final class FlipRenderer extends RichTextView
{
    @Override
    final void drawTile(Graphics g, int textureIndex, int screenX, int screenY, int transform)
    {
        if(g == null)
        {
            // A null Graphics is passed to the base unchanged.
            super.drawTile(g, textureIndex, screenX, screenY, transform);
            return;
        }
        int i = heights[textureIndex];
        // A transform value above 3 swaps the axes, so the width table gives the extent instead.
        if((transform & 7) > 3)
        {
            i = widths[textureIndex];
        }
        // A negative byte extent is shifted up by 255.
        if(i < 0)
        {
            i += 255;
        }
        // Once prepareFrames has run, transforms 1 and 2 are exchanged. The size tables are
        // swapped only for the base call and restored right after.
        if(mirrored2)
        {
            switch(transform)
            {
            default:
                break;
            case 1:
                transform = 2;
                break;
            case 2:
                transform = 1;
                break;
            }
            // Swap width and height tables while drawing rotated
            byte swapped[] = widths;
            widths = heights;
            heights = swapped;
            super.drawTile(g, textureIndex, 480 - screenY - i, screenX, transform);
            swapped = widths;
            widths = heights;
            heights = swapped;
        }
        else
        {
            // Otherwise the transform is remapped through transformTableD.
            super.drawTile(g, textureIndex, 480 - screenY - i, screenX, SpriteSheet.transformTableD[transform & 7]);
        }
    }

    @Override
    final void prepareFrames(int i, int j, int k, int l)
    {
        mirrored2 = true;
        super.prepareFrames(i, j, k, l);
    }

    private boolean mirrored2 = false;
}
