package it.lordato.bazar.core;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Every resource that aapt packs keeps the id that the app's own R.java gives it. */
public class RTest {

	@Test
	public void packedResourcesKeepTheirRJavaIds() throws Exception {
		String packed = new String(Files.readAllBytes(Paths.get("target/aapt/it/lordato/bazar/core/R.java")), "UTF-8");
		Matcher type = Pattern.compile("static final class (\\w+) \\{(.*?)\\}", Pattern.DOTALL).matcher(packed);
		int checked = 0;
		while (type.find()) {
			Matcher field = Pattern.compile("int (\\w+)=(0x[0-9a-f]+);").matcher(type.group(2));
			while (field.find()) {
				int id = Class.forName("it.lordato.bazar.core.R$" + type.group(1)).getField(field.group(1)).getInt(null);
				assertEquals(type.group(1) + "." + field.group(1), Integer.decode(field.group(2)).intValue(), id);
				checked++;
			}
		}
		assertEquals(true, checked > 100);
	}
}
