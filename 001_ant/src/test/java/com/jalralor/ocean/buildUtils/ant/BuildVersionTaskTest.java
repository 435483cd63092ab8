/*
 * Tests BuildVersionTask by running it against a fresh temporary properties file seeded with fixed
 * version parts. Each run uses a Project whose input handler records every prompt and replies with
 * a fixed answer. After execute, saved and savedNumber read the file back, so each result is
 * checked both as the Ant property the task sets and as the values it wrote to disk.
 */
package com.jalralor.ocean.buildUtils.ant;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.expectThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.testng.annotations.Test;

public class BuildVersionTaskTest
{
	/**
	 * The input handler fills this list and newTask clears it, so each case sees only the prompts
	 * raised by its own execute call.
	 */
	private final List<String> prompts = new ArrayList<String>();

	/**
	 * newTask replaces this file on every call, so saved always reads the file of the task built
	 * last.
	 */
	private File versionFile;

	private Project newProject(String answer)
	{
		Project project = new Project();
		project.init();
		// A null answer is passed where no prompt is expected; the empty prompts assertion shows
		// that the handler was never asked.
		project.setInputHandler(request ->
		{
			prompts.add(request.getPrompt());
			request.setInput(answer);
		});
		return project;
	}

	private BuildVersionTask newTask(Project project, String buildType) throws IOException
	{
		versionFile = File.createTempFile("version", ".properties");
		versionFile.deleteOnExit();
		Files.write(versionFile.toPath(), Arrays.asList("build.prefix=v", "build.major.number=01",
				"build.minor.number=02", "build.build.number=03", "build.local.number=04", "build.branch.number=7"));
		prompts.clear();

		BuildVersionTask task = new BuildVersionTask();
		task.setProject(project);
		task.setBuildPropertiesFile(versionFile.getPath());
		task.setBuildType(buildType);
		task.setBuildNumProperty("version.number");
		return task;
	}

	private Properties saved() throws IOException
	{
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(versionFile))
		{
			props.load(in);
		}
		return props;
	}

	private String savedNumber() throws IOException
	{
		Properties props = saved();
		return props.getProperty("build.prefix") + props.getProperty("build.major.number") + '.'
				+ props.getProperty("build.minor.number") + '.' + props.getProperty("build.build.number") + '.'
				+ props.getProperty("build.local.number");
	}

	@Test
	public void bumpsTheNumberByBuildType() throws IOException
	{
		String[][] cases = { { "local", "v01.02.03.05" }, { "build", "v01.02.04.00" }, { "auto", "v01.02.42.00" },
				{ "minor", "v01.03.00.00" }, { "major", "v02.00.00.00" }, { "none", "v01.02.03.04" } };
		for (String[] c : cases)
		{
			Project project = newProject(null);
			BuildVersionTask task = newTask(project, c[0]);
			// With no-prompt set, no confirmation is requested, so a null answer is never read.
			task.setBuildNoPrompt("true");
			task.setAutoBuildValue("42");
			task.setBuildDateProperty("version.date");
			task.setBuildBranchProperty("version.branch");
			task.execute();

			assertEquals(project.getProperty("version.number"), c[1], c[0]);
			assertEquals(savedNumber(), c[1], c[0]);
			// none leaves the file as it was, the others save build.date with the numbers
			assertEquals(saved().getProperty("build.date") == null, "none".equals(c[0]), c[0]);
			assertNotNull(project.getProperty("version.date"), c[0]);
			assertEquals(project.getProperty("version.branch"), "7", c[0]);
			assertEquals(prompts, new ArrayList<String>(), c[0]);
		}
	}

	@Test
	public void asksTheUserToConfirm() throws IOException
	{
		BuildVersionTask task = newTask(newProject("y"), "major");
		task.execute();
		// The prompt is matched exactly, including the two spaces after the number.
		assertEquals(prompts, Arrays.asList("This build will be assigned build number v02.00.00.00.  Is that correct?"));
		assertEquals(savedNumber(), "v02.00.00.00");

		BuildVersionTask refused = newTask(newProject("n"), "build");
		BuildException e = expectThrows(BuildException.class, refused::execute);
		assertEquals(e.getMessage(), "Build aborted by user.");
		// The refused run throws before saving, so the file still holds the seed.
		assertEquals(savedNumber(), "v01.02.03.04");
	}

	@Test
	public void rejectsMissingOrUnknownSettings() throws IOException
	{
		BuildVersionTask noType = newTask(newProject(null), null);
		// Only the first 30 characters of the message are compared.
		assertEquals(expectThrows(BuildException.class, noType::execute).getMessage().substring(0, 30),
				"Non-existant buildType paramet");

		BuildVersionTask unknownType = newTask(newProject(null), "patch");
		assertEquals(expectThrows(BuildException.class, unknownType::execute).getMessage().substring(0, 30),
				"Invalid or non-existant buildT");

		BuildVersionTask noFile = newTask(newProject(null), "local");
		// Clearing the path after newTask overrides the one newTask set.
		noFile.setBuildPropertiesFile(null);
		assertEquals(expectThrows(BuildException.class, noFile::execute).getMessage(),
				"buildPropertiesFile property was not set.  This property must be defined.");
	}
}
