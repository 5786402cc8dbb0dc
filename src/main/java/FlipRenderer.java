import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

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
        // The extent and the cache are those of the module the current mapping draws.
        int module = remapSet >= 0 ? indexMaps[remapSet][textureIndex] : textureIndex;
        int extent = heights[module];
        // A transform value above 3 swaps the axes, so the width table gives the extent instead.
        if((transform & 7) > 3)
        {
            extent = widths[module];
        }
        // A negative byte extent is read as unsigned, as everywhere else in the sheet.
        if(extent < 0)
        {
            extent += 256;
        }
        // A module that prepareFrames has cached is turned already, so its flips are exchanged:
        // transforms 1 and 2, and 5 and 6. The size tables are swapped only for the base call and
        // restored right after. Shapes are not cached, and are turned as they are drawn.
        if(cacheTurned && cached(module))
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
            case 5:
                transform = 6;
                break;
            case 6:
                transform = 5;
                break;
            }
            // Swap width and height tables while drawing rotated
            byte swapped[] = widths;
            widths = heights;
            heights = swapped;
            super.drawTile(g, textureIndex, 480 - screenY - extent, screenX, transform);
            swapped = widths;
            widths = heights;
            heights = swapped;
        }
        else
        {
            // Otherwise the transform is composed with a quarter turn.
            super.drawTile(g, textureIndex, 480 - screenY - extent, screenX, SpriteSheet.quarterTurnTransforms[transform & 7]);
        }
    }

    /**
     * Caches the modules as the base does, then turns each one a quarter turn, as drawTile expects
     * once the cache is there. Modules copied from another bank (sourceBank >= 0) are turned
     * already.
     */
    @Override
    final void prepareFrames(int bank, int startFrame, int endFrame, int sourceBank)
    {
        cacheTurned = true;
        super.prepareFrames(bank, startFrame, endFrame, sourceBank);
        for(int frame = startFrame; sourceBank < 0 && frame <= (endFrame == -1 ? frameTotal - 1 : endFrame); frame++)
        {
            int w = widths[frame] & 255;
            int h = heights[frame] & 255;
            if(bankPixels != null && bankPixels[bank] != null && bankPixels[bank][frame] != null)
            {
                System.arraycopy(SpriteSheet.transformPixels(bankPixels[bank][frame], h, w, 4), 0, bankPixels[bank][frame], 0, w * h);
            }
            else if(images != null && images[bank] != null && images[bank][frame] != null)
            {
                images[bank][frame] = Image.createImage(images[bank][frame], 0, 0, w, h, Sprite.TRANS_ROT90);
            }
        }
    }

    private boolean cached(int module)
    {
        int bank = getCurrentBank();
        return images != null && images[bank] != null && images[bank][module] != null
            || bankPixels != null && bankPixels[bank] != null && bankPixels[bank][module] != null;
    }

    private boolean cacheTurned = false;
}
