/*
 * Tests TranslatePropertiesToPigLatin by writing a source properties file into a temporary
 * directory and comparing the destination lines after execute. The expected output shows the
 * comment and blank line dropped, excluded keys left out, spaces around the equals sign removed
 * and each value translated word by word, keeping case and punctuation.
 */
package com.jalralor.ocean.buildUtils.ant;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.expectThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.testng.annotations.Test;

public class TranslatePropertiesToPigLatinTest
{
	private TranslatePropertiesToPigLatin newTask(File src, File dest)
	{
		Project project = new Project();
		project.init();
		TranslatePropertiesToPigLatin task = new TranslatePropertiesToPigLatin();
		task.setProject(project);
		task.setSrc(src);
		task.setDest(dest);
		return task;
	}

	@Test
	public void translatesValuesAndLeavesOutExcludedKeys() throws IOException
	{
		File dir = Files.createTempDirectory("piglatin").toFile();
		File src = new File(dir, "messages.properties");
		File dest = new File(dir, "messages_pig.properties");
		Files.write(src.toPath(), Arrays.asList("# greetings", "", "greeting = Hello, my queen!",
				"secret.key=keep me", "internal.id=42", "apple=an apple", "shout=STOP NOW",
				"phrase=x-ray string", "empty="));
		// This stale line is absent from the expected output, so the destination is overwritten,
		// not appended to.
		Files.write(dest.toPath(), Arrays.asList("stale=line"));

		TranslatePropertiesToPigLatin task = newTask(src, dest);
		// Comma-separated regular expressions; secret.key and internal.id do not appear in the
		// output.
		task.setKeyExcludesPattern("secret\\..*, internal\\..*");
		task.execute();

		// For example Hello becomes Ellohay, the vowel-initial apple becomes appleway, queen
		// becomes eenquay and the empty value stays empty.
		assertEquals(Files.readAllLines(dest.toPath()), Arrays.asList("greeting=Ellohay, ymay eenquay!",
				"apple=anway appleway", "shout=OPSTAY OWNAY", "phrase=ray-xay ingstray", "empty="));
	}

	@Test
	public void rejectsMissingFiles() throws IOException
	{
		File dir = Files.createTempDirectory("piglatin").toFile();
		File dest = new File(dir, "out.properties");
		expectThrows(BuildException.class, newTask(null, dest)::execute);
		expectThrows(BuildException.class, newTask(dest, null)::execute);
		// A source path that does not exist fails with its own message, unlike the null cases,
		// whose messages are not checked.
		BuildException e = expectThrows(BuildException.class, newTask(new File(dir, "absent.properties"), dest)::execute);
		assertEquals(e.getMessage(), "Could not read src file");
	}
}
