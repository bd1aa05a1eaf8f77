package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6.4: type text in an input form (RichInputForm); the reply is the prefix plus the fields. */
public class PageInputTest {
    static final char GS = '\u001d', RS = '\u001e';

    @BeforeClass
    public static void world() throws Exception {
        Emu.enterWorld();
    }

    static Form form() throws Exception {
        Emu.waitFor("the input form", new Emu.Cond() { public boolean ok() { return GameMain.currentDisplayable instanceof Form; } }, 20000);
        return (Form) GameMain.currentDisplayable;
    }

    @Test
    public void typeTwoFieldsAndAFace() throws Exception {
        Emu.push("<input2(x:pi )(t:Who are you)(@)>Name" + GS + "Hero" + RS + "Motto");
        Form f = form();
        assertEquals("Hero", ((TextField) f.get(0)).getString());
        Emu.command("表情");                                  // the face picker
        Emu.waitFor("the face picker", new Emu.Cond() { public boolean ok() { return GameMain.currentDisplayable instanceof RichInputForm.FacePicker; } }, 5000);
        RichInputForm.FacePicker picker = (RichInputForm.FacePicker) GameMain.currentDisplayable;
        picker.keyPressed('1');                                // row 1
        picker.keyPressed('1');                                // its first face: inserted into field 0
        form();
        Emu.type(1, "Be brave");
        Emu.command("确定");
        assertEquals("pi Hero{" + GameMain.faceNames[0] + "}" + RS + "Be brave", Emu.sent("pi "));
        assertTrue(GameMain.currentDisplayable == GameMain.instance);
    }

    @Test
    public void aDashLaterInTheHeaderIsNotALength() throws Exception {
        // (x:) holds a name with '-': the (8) option before it must still read 8 (it threw).
        Emu.push("<input(8)(x:pj a-b )>Say");
        Form f = form();
        assertEquals(8, ((TextField) f.get(0)).getMaxSize());
        Emu.type(0, "hi");
        Emu.command("确定");
        assertEquals("pj a-b hi", Emu.sent("pj "));
    }
}
