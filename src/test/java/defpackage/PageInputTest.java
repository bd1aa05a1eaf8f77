package defpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6.4: type text in an input form (RichInputForm); the reply is the prefix plus the fields. */
public class PageInputTest {
    /**
     * GS ends a field's label and starts its preset text; RS starts the next field: "Name" GS
     * "Hero" RS "Motto".
     */
    static final char GS = '\u001d', RS = '\u001e';

    @BeforeClass
    public static void world() throws Exception {
        Emu.enterWorld();
    }

    static Form form() throws Exception {
        // Waits up to 20 s for any Form to become current, without checking which one it is.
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
        // Back on the form after the face is inserted, before field 1 is typed.
        form();
        Emu.type(1, "Be brave");
        Emu.command("确定");
        // The face goes in as its name in braces, and the fields are joined by RS after the
        // prefix: "pi " + "Hero{name}" + RS + "Be brave".
        assertEquals("pi Hero{" + GameMain.faceNames[0] + "}" + RS + "Be brave", Emu.sent("pi "));
        // Once the reply is sent, the game canvas is current again.
        assertTrue(GameMain.currentDisplayable == GameMain.instance);
    }

    @Test
    public void downOnTheLastLineOfFaceBlocksStaysPut() throws Exception {
        // Six blocks in three columns: down from block 3's bottom cells jumped to the last face (face35).
        Emu.push("<input(x:pd )(@)>Say");
        form();
        Emu.command("表情");
        Emu.waitFor("the face picker", new Emu.Cond() { public boolean ok() { return GameMain.currentDisplayable instanceof RichInputForm.FacePicker; } }, 5000);
        RichInputForm.FacePicker picker = (RichInputForm.FacePicker) GameMain.currentDisplayable;
        picker.keyPressed('4');                                // block 3, the first of the second line
        for (int i = 0; i < 3; i++) {
            picker.keyPressed(-2);                             // down: its cells 3 and 6, then stay
        }
        picker.keyPressed(-5);                                 // fire: block 3's cell 6 is face 33
        form();
        Emu.command("确定");
        assertEquals("pd {face15}", Emu.sent("pd "));
    }

    @Test
    public void aDashLaterInTheHeaderIsNotALength() throws Exception {
        // (x:) holds a name with '-': the (8) option before it must still read 8 (it threw).
        Emu.push("<input(8)(x:pj a-b )>Say");
        Form f = form();
        // (8) sets the field's maximum length; the dash inside the (x:) name must not be read as a
        // length.
        assertEquals(8, ((TextField) f.get(0)).getMaxSize());
        Emu.type(0, "hi");
        Emu.command("确定");
        // The (x:) prefix keeps its dash and its trailing space.
        assertEquals("pj a-b hi", Emu.sent("pj "));
    }

    @Test
    public void aNumberFieldBesideATextFieldIsSent() throws Exception {
        // Only the (num-1) field must hold digits: the name and the separator made the form reload.
        Emu.push("<input2(x:pn )(num-1)>Name" + GS + "Hero" + RS + "Age");
        form();
        Emu.type(1, "20");
        Emu.command("确定");
        // Field 0 keeps its text preset Hero, and only field 1 holds digits: "pn " + "Hero" + RS +
        // "20".
        assertEquals("pn Hero" + RS + "20", Emu.sent("pn "));
    }

    @Test
    public void nineFieldsAreNine() throws Exception {
        // input9 asks for nine fields, one for each RS-separated label.
        Emu.push("<input9(x:p9 )>A" + RS + "B" + RS + "C" + RS + "D" + RS + "E" + RS + "F" + RS + "G" + RS + "H" + RS + "I");
        assertEquals(9, form().size());
        Emu.type(8, "x");
        Emu.command("确定");
        // Empty fields still get their separator: eight RS, then the x typed in field 8.
        assertEquals("p9 " + RS + RS + RS + RS + RS + RS + RS + RS + "x", Emu.sent("p9 "));
    }
}
