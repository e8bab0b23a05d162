package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemLabel extends Widget {

    private boolean needsRepaint;
    private byte imageMode;
    private int cachedHeight;
    public boolean showTrailing;
    public Slot trailingItem;
    public Slot primaryItem;
    public Slot secondaryItem;
    public Slot tertiaryItem;
    public Slot alternateItem;
    private Integer font;

    public static int marginX = 2;


    public Image normalImage = null;
    public Image altImage = null;


    public int mode = 0;
    public static int layoutMode = 1;

    private static int gap = 5;
    private boolean wrapText;
    private boolean heightDirty = false;

    private Vector lines;
    private Vector parts;

    public ItemLabel(boolean wrapText) {
        this.parts = new Vector();
        this.cachedHeight = -1;
        this.showTrailing = true;
        this.trailingItem = null;
        this.primaryItem = null;
        this.secondaryItem = null;
        this.tertiaryItem = null;
        this.alternateItem = null;
        this.font = TextRenderer.FONT_SMALL;

        this.wrapText = wrapText;
    }
    public final int getPreferredHeight(UiComponent reference) {
        return 0;
    }


    public final int getPreferredWidth(UiComponent reference) {
        return 0;
    }

    public final boolean acceptsKey(int keyCode) {
        if(!enabled) {
            return false;
        }

        return true;
    }

    public final int getContentHeight() {
        if(cachedHeight > 0 && !heightDirty) return cachedHeight;

        heightDirty = false;

        if(!wrapText) {
            synchronized(this.parts) {
                int snapsCount = parts.size();
                if (this.parts == null || snapsCount == 0)
                    return 0;
                int maxAlzo = 0;
                int altura = TextRenderer.getFontHeight(font);
                int index;

                for (index = 0; index < snapsCount; ++index) {
                    Object var_foto;
                    int altVar;
                    if ((var_foto = this.parts.elementAt(index)) instanceof Slot) {
                        if ((altVar = SpriteSheets.getFrameHeight(((Slot) var_foto)
                                .kind)) > maxAlzo) {
                            maxAlzo = altVar;
                        }
                    } else if (altura > maxAlzo) {
                        maxAlzo = altura;
                    }
                }

                int heightFinal = maxAlzo + 2;
                cachedHeight = heightFinal;
                return heightFinal;
            }
        }else {
            char[] varr;
            synchronized(this.parts) {
                varr = this.parts.size() > 0 ? (char[]) this.parts.elementAt(0) : null;
            }
            this.lines = TextRenderer.wrapText(varr, getContentWidth() - (SpriteSheets.getFrameWidth(this.primaryItem.kind) + (gap << 1) + gap) , this.font);
            cachedHeight = this.lines.size() * (TextRenderer.getFontHeight(font) + 2);
            return cachedHeight;
        }
    }

    public final int getContentWidth() {
        return this.getPreferredWidth() - (marginX << 1);
    }


    public final void clear() {
        setContent(null, (byte) 0);
    }

    public final void setContent(Vector newParts, byte imageMode) {
        synchronized(this.parts) {
            if(newParts == null)
            {
                newParts = new Vector();
            }

            Object[] fuentes = new Object[newParts.size()];
            newParts.copyInto(fuentes);
            this.parts.removeAllElements();

            for (int index = 0; index < fuentes.length; index++) {
                Object textViejo;
                if ((textViejo = fuentes[index]) instanceof String) {
                    this.parts.addElement(((String) textViejo)
                            .toCharArray());
                } else
                    this.parts.addElement(textViejo);
            }



            this.imageMode = imageMode;
        }

        this.cachedHeight = -1;
        this.onFocusLost();
    }

    public final Vector getContent() {
        synchronized (this.parts) {
            return this.parts;
        }
    }
    public final void onFocusLost() {
        this.needsRepaint = true;
        if(parent != null & !(parent instanceof ScrollList))
            parent.onFocusLost();
    }





    public final void paint(Graphics graphics) {
        int clipX = marginX;
        int width = getContentWidth();
        int height = getContentHeight();

        graphics.setColor(0xFFF1A8);
        graphics.fillRoundRect(clipX, 0, width, height, 5, 5);
        Image itemImg = null;

        if(this.imageMode == 1)
            itemImg = this.altImage;

        if(this.imageMode == 0)
            itemImg = this.normalImage;

        Slot slot = null;
        if(this.mode == 0) {
            slot = this.primaryItem;
        }if(this.mode == 1) {
            slot = this.secondaryItem;
        }if(this.mode == 2) {
            slot = this.tertiaryItem;
        }if(this.mode == 3) {
            slot = this.tertiaryItem;
        }if(this.mode == 4) {
            slot = this.secondaryItem;
        }if(this.mode == 5) {
            slot = this.tertiaryItem;
        }if(this.mode == 6) {
            slot = this.alternateItem;
        }
        
        
        if(itemImg != null) {

           
            int rellY = (height - itemImg.getHeight() >> 1 );
            graphics.drawImage(itemImg, (clipX + gap), 0 + (height - itemImg.getHeight() >> 1), 20);
            if(!PlatformInfo.getInstance().isModel("m7600")) {
                if(this.imageMode == 1) {
                    rellY = rellY + 2;
                }
            }else {
                if(this.imageMode == 0) {
                    rellY = rellY - 3;
                }
            }
            
            
            int altura = rellY;
            graphics.setColor(0x000000);
            drawParts(graphics, clipX + itemImg.getWidth() + (gap << 1) + gap, altura);
        }else if(slot != null){
            int altura = height - SpriteSheets.getFrameHeight(slot.kind) >> 1;
            altura = 0 + altura;
            SpriteSheets.drawFrame(graphics, slot, clipX + gap, altura);

            graphics.setColor(0x000000);
            if(wrapText && lines.size() != 1)
                drawParts(graphics, clipX + SpriteSheets.getFrameWidth(slot.kind) + (gap << 1) + gap, 2);
            else
                drawParts(graphics, clipX + SpriteSheets.getFrameWidth(slot.kind) + (gap << 1) + gap, 0 + (height - TextRenderer.getFontHeight(font) >> 1));
        }
    }


    public final boolean handlePointer(int pointerX, int pointerY, byte pointerState) {
        if(!enabled)  return false;
        return true;
    }

    public final boolean handleTouch(Rect dirty, int touchX, int touchY) {
        if(!this.needsRepaint) {
            return false;
        }

        this.needsRepaint = false;
        return true;
    }

    public final void onHide() { }


    private void drawParts(Graphics graphics, int p_x, int p_y) {
        int var_var6, l, count, textoesdeBiten;
        Object var_print;

        int var_fontHeight = TextRenderer.getFontHeight(this.font);


        synchronized(this.parts) {

            if(this.parts.size() <= 0)
                return;


            if(this.trailingItem != null && this.showTrailing)  {
                textoesdeBiten = (gap << 1) + gap + SpriteSheets.getFrameWidth(this.trailingItem.kind) + 3;
            }else {
                textoesdeBiten = (gap << 1) + gap + 3;
            }
            l = (getContentWidth() - textoesdeBiten);



            for(count = this.parts.size(), var_var6 = 0; var_var6 < count; var_var6++) {

                if((var_print = this.parts.elementAt(var_var6)) instanceof Image) {
                    int var_altura;
                    Image getprint = (Image) var_print;
                    var_altura =  getprint.getWidth();
                    graphics.drawImage((Image) var_print, p_x, p_y + (getContentHeight() - var_altura >> 1), 20);
                    p_x += var_altura;
                }else if(var_print instanceof Slot) {

                    int var_varWidth = SpriteSheets.getFrameWidth(((Slot)var_print).kind);
                    int var_varHeight = SpriteSheets.getFrameHeight(((Slot)var_print).kind);
                    int difThree = l - (p_x + var_varWidth + textoesdeBiten);

                    if(difThree < 0) {
                        if((p_x + TextRenderer.getCharsWidth(TextRenderer.ELLIPSIS, this.font) + textoesdeBiten) <= l) {
                            TextRenderer.drawText(TextRenderer.ELLIPSIS, null, graphics, p_x, p_y, -1, this.font);
                        }
                        break;
                    }else {
                        int var_difLen = 0;
                        if(var_fontHeight > var_varHeight) {
                            var_difLen = (var_fontHeight - var_varHeight) >> 1;
                        }
                        SpriteSheets.drawFrame(graphics, (Slot)var_print, p_x, 1 + var_difLen);
                        p_x += var_varWidth;
                    }
                }else if(this.wrapText){
                    int nads = p_y;
                    int lineCount;

                    if(lines != null)
                        if((lineCount = this.lines.size()) > 0) {

                            for(int var_notTheEnd = 0; var_notTheEnd < lineCount; var_notTheEnd++) {
                                int[] agrich = (int[]) this.lines.elementAt(var_notTheEnd);
                                TextRenderer.drawFittedText((char[]) var_print, agrich[0], agrich[1] , null, graphics, p_x, nads, -1, this.font);
                                nads = nads + var_fontHeight + 2;
                            }
                    }


                }else {

                    int var_varWidth = TextRenderer.getCharsWidth((char[])this.parts.elementAt(var_var6), this.font);


                    TextRenderer.drawText((char[])this.parts.elementAt(var_var6), TextRenderer.ELLIPSIS, graphics, p_x, p_y, l + gap - p_x, this.font);
                    p_x += var_varWidth;
                }


            }

            if(this.trailingItem != null && this.showTrailing) {
                int var_varWidth = SpriteSheets.getFrameWidth(this.trailingItem.kind);
                int var_difLen = (getContentHeight() - SpriteSheets.getFrameHeight(this.trailingItem.kind)) / 2;
                SpriteSheets.drawFrame(graphics, this.trailingItem, (getContentWidth() - var_varWidth) - 5, var_difLen);

            }
        }
    }


    public final void markDirty() {
        this.heightDirty = true;
    }


}
