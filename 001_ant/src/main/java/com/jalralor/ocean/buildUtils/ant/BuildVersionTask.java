/*
 * Keeps a version number made of a prefix and major.minor.build.local parts in a properties file,
 * bumps the part chosen by buildType, and publishes the result as Ant project properties. execute
 * loads the file into buildProps and dispatches to one setFormatedValue* method, which changes one
 * part, resets every lower part to zero and asks the user to confirm. It then stamps the current
 * date, writes the file back unless buildType is none, and copies the number, date and branch into
 * the project properties the caller named. A rejected confirmation throws before the file is
 * written, so the stored numbers stay as they were.
 */
package com.jalralor.ocean.buildUtils.ant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Input;

public class BuildVersionTask extends Task
{

	/**
	 * Matched case-insensitively against buildType in execute.
	 */
	public static final String BUILD_TYPE_NONE = "none";
	public static final String BUILD_TYPE_AUTO = "auto";
	public static final String BUILD_TYPE_LOCAL = "local";
	public static final String BUILD_TYPE_BUILD = "build";
	public static final String BUILD_TYPE_MINOR = "minor";
	public static final String BUILD_TYPE_MAJOR = "major";

	/**
	 * Keys inside the build properties file; the prefix and branch keys are only read here and
	 * must be maintained in the file by hand.
	 */
	public static final String BUILD_PROP_LOCAL = "build.local.number";
	public static final String BUILD_PROP_BUILD = "build.build.number";
	public static final String BUILD_PROP_MINOR = "build.minor.number";
	public static final String BUILD_PROP_MAJOR = "build.major.number";
	public static final String BUILD_PROP_PREFIX = "build.prefix";
	public static final String BUILD_PROP_DATE = "build.date";
	public static final String BUILD_PROP_BRANCH = "build.branch.number";

	/**
	 * Operation codes understood by getFormatedValue.
	 */
	private final static int OPER_INCREMENT = 1;
	private final static int OPER_RESET = 2;

	/**
	 * Loaded at most once per task instance; readPropertiesFile returns early once this is set.
	 */
	private Properties buildProps;
	
	//holds name of property to set with resulting build number
	private String buildNumProperty;
	
	//holds name of property to set with resulting date
	private String buildDateProperty;
	
	//holds name of property to set with build branch number
	private String buildBranchProperty;
	
	//Can be "true" or "false".  If true no prompt will be displayed
	private String buildNoPrompt;
  
	public String getAutoBuildValue()
	{
		return autoBuildValue;
	}

	/**
	 * Used verbatim as the build part for buildType auto; it is not reformatted with
	 * buildNumPattern.
	 */
	public void setAutoBuildValue(String autoBuildValue)
	{
		this.autoBuildValue = autoBuildValue;
	}

	//used when buildType = auto
	private String autoBuildValue;
	
	//Holds pattern that will be used to format numeric props
	//(major, minor, etc.)
	private String buildNumPattern = "00";
	
	//Holds pattern that will be used to format date prop
	private String datePattern = "MMMMM dd, yyyy hh:mm:ssa";

	//holds location of file used to hold build versions
	private String buildPropertiesFile;

	//Holds value passed on anta call (major, minor, build, local)
	private String buildType;

	public String getBuildNoPrompt()
	{
		return buildNoPrompt;
	}

	public void setBuildNoPrompt(String buildNoPrompt)
	{
		this.buildNoPrompt = buildNoPrompt;
	}

	public String getBuildNumProperty()
	{
		return buildNumProperty;
	}

	public void setBuildNumProperty(String buildNumProperty)
	{
		this.buildNumProperty = buildNumProperty;
	}

	public String getBuildBranchProperty()
	{
		return buildBranchProperty;
	}

	public void setBuildBranchProperty(String buildBranchProperty)
	{
		this.buildBranchProperty = buildBranchProperty;
	}

	public String getBuildDateProperty()
	{
		return buildDateProperty;
	}

	public void setBuildDateProperty(String buildDateProperty)
	{
		this.buildDateProperty = buildDateProperty;
	}

	public String getDatePattern()
	{
		return datePattern;
	}

	/**
	 * SimpleDateFormat pattern used for build.date and for the date property.
	 */
	public void setDatePattern(String datePattern)
	{
		this.datePattern = datePattern;
	}
	

	public String getBuildNumPattern()
	{
		return buildNumPattern;
	}


	/**
	 * DecimalFormat pattern applied to every bumped or reset part; with the default "00", 7
	 * becomes "07", 0 becomes "00" and 123 stays "123".
	 */
	public void setBuildNumPattern(String pattern)
	{
		this.buildNumPattern = pattern;
	}

	public String getBuildPropertiesFile()
	{
		return buildPropertiesFile;
	}

	public void setBuildPropertiesFile(String buildPropertiesFile)
	{
		this.buildPropertiesFile = buildPropertiesFile;
	}

	public String getBuildType()
	{
		return buildType;
	}

	public void setBuildType(String pBuildType)
	{
		this.buildType = pBuildType;
	}

	public void execute() throws BuildException
	{
		// Checked before the file is read, so a missing buildType leaves the file untouched.
		if (this.getBuildType() == null)
		{
			throw new BuildException("Non-existant buildType parameter.  Valid values are major, minor, build, local and none. Example: ant <target_name> -DbuildType=local", getLocation());
		}

		this.readPropertiesFile();

		// With none, no part changes and no prompt appears, but the current numbers are still
		// published.
		if (!BUILD_TYPE_NONE.equalsIgnoreCase(this.getBuildType()))
		{
			if (BUILD_TYPE_LOCAL.equalsIgnoreCase(this.getBuildType()))
			{
				this.setFormatedValueLocal(OPER_INCREMENT);
			}
			else if (BUILD_TYPE_BUILD.equalsIgnoreCase(this.getBuildType()))
			{
				this.setFormatedValueBuild(OPER_INCREMENT);
			}
			else if (BUILD_TYPE_AUTO.equalsIgnoreCase(this.getBuildType()))
			{
				this.setFormatedValueBuildExplicit(this.getAutoBuildValue());
			}
			else if (BUILD_TYPE_MINOR.equalsIgnoreCase(this.getBuildType()))
			{
				this.setFormatedValueMinor(OPER_INCREMENT);
			}
			else if (BUILD_TYPE_MAJOR.equalsIgnoreCase(this.getBuildType()))
			{
				this.setFormatedValueMajor();
			}
			else
			{
				// Unknown types fail after the file is read but before anything is written.
				throw new BuildException("Invalid or non-existant buildType parameter.  Valid values are major, minor, build, auto, local and none. Example: ant <target_name> -DbuildType=local", getLocation());
			}

		}

		//Date should always be set
		SimpleDateFormat frmt = new SimpleDateFormat(this.getDatePattern());
		// The date is computed on every run, including none, so the date property is always set.
		String buildDate = frmt.format(new Date());
		// With none this value reaches only the Ant property, because the file is not saved.
		buildProps.setProperty(BUILD_PROP_DATE, buildDate);

		if (!BUILD_TYPE_NONE.equalsIgnoreCase(this.getBuildType()))
		{
			this.savePropertiesFile();
		}

		if (this.getBuildNumProperty() != null && this.getBuildNumProperty().length() > 0)
		{
			// The number is read back from buildProps after the bump, so it already shows the new
			// value.
			this.getProject().setProperty(this.getBuildNumProperty(), this.getBuildNumber());
		}

		if (this.getBuildDateProperty() != null && this.getBuildDateProperty().length() > 0)
		{
			this.getProject().setProperty(this.getBuildDateProperty(), buildDate);
		}
		
		if (this.getBuildBranchProperty() != null && this.getBuildBranchProperty().length() > 0)
		{
			this.getProject().setProperty(this.getBuildBranchProperty(), buildProps.getProperty(BUILD_PROP_BRANCH));
		}
	}
	
	/**
	 * Lets the user confirm or reject the new number; getBuildNumber must already show the bumped
	 * values when this runs.
	 */
	private void askUser() throws BuildException
	{
		// Any case of "true" skips the prompt, which suits unattended builds.
		if ("true".equalsIgnoreCase(this.getBuildNoPrompt()))
		{
			return;
		}

		// The Input task is built by hand, so it needs its project, location and init call before
		// execute.
		Input inputTask = new Input();
		inputTask.setProject(this.getProject());
		inputTask.setLocation(this.getLocation());
		inputTask.init();
		inputTask.setMessage("This build will be assigned build number " + this.getBuildNumber() + ".  Is that correct?");
		inputTask.setValidargs("y,n");
		String userAnswerScratchProp = "DONOTUSE_TEMP_BUILD_VERSION_TASK_CONFIRM_MESSAGE";
		inputTask.setAddproperty(userAnswerScratchProp);
		inputTask.execute();
		String userResponse = this.getProject().getProperty(userAnswerScratchProp);

		if (userResponse.equalsIgnoreCase("n"))
		{
			// The exception stops execute before savePropertiesFile, so the file keeps its old
			// numbers.
			throw new BuildException("Build aborted by user.", this.getLocation());
		}
		else if (!userResponse.equalsIgnoreCase("y"))
		{
			throw new BuildException("Unexpected starting build number confirmation answer.  Must be 'y' or 'n'", this.getLocation());
		}

	}

	private void readPropertiesFile() throws BuildException
	{
		// The file path is checked on every call, even when the properties are already loaded.
		if (this.getBuildPropertiesFile() == null || this.getBuildPropertiesFile().length() == 0)
		{
			throw new BuildException("buildPropertiesFile property was not set.  This property must be defined.");
		}

		if (buildProps != null)
		{
			return;
		}

		try
		{
			buildProps = new Properties();
			File buildPropsFile = new File(this.getBuildPropertiesFile());
			// On a first run an empty file is created, so every part is absent and the first bump
			// turns it into "01" or "00".
			if (!buildPropsFile.exists())
			{
				//create an empty file
				buildPropsFile.createNewFile();
			}

			buildProps.load(new FileInputStream(buildPropsFile));
		}
		catch (java.io.FileNotFoundException e)
		{
			throw new BuildException(e, this.getLocation());
		}
		catch (java.io.IOException e)
		{
			throw new BuildException(e, this.getLocation());
		}

	}

	private void savePropertiesFile() throws BuildException
	{
		try
		{
			// store rewrites the whole file from buildProps with a header comment, so earlier
			// comments and key order in the file are not kept.
			buildProps.store(new FileOutputStream(
					this.getBuildPropertiesFile())
					, "Build information");
		}
		catch (java.io.FileNotFoundException e)
		{
			throw new BuildException(e, this.getLocation());
		}
		catch (java.io.IOException e)
		{
			throw new BuildException(e, this.getLocation());
		}
	}

	/**
	 * Returns the new text for one part. Increment parses the old text and adds one; a null, empty
	 * or unparseable value counts as 0. With pattern "00": "07" gives "08", "" gives "01", and
	 * reset always gives "00".
	 */
	private String getFormatedValue(String aBuildVal, int operation)
	{
		java.text.DecimalFormat fmt = new java.text.DecimalFormat(this.getBuildNumPattern());
		int numberVal = 0;

		if (operation == OPER_INCREMENT)
		{
			if (aBuildVal != null && aBuildVal.length() > 0)
			{
				try
				{
					// DecimalFormat.parse reads a leading number, so "12x" parses as 12, while
					// text with no leading digits throws ParseException and stays 0.
					numberVal = fmt.parse(aBuildVal).intValue();
				}
				catch (NumberFormatException e)
				{

				}
				catch (ParseException e)
				{

				}
			}

			numberVal++;

		}
		else if (operation == OPER_RESET)
		{
			numberVal = 0;
		}
		else
		{
			throw new BuildException("Unknown operation!", this.getLocation());
		}

		return fmt.format(numberVal);
	}

	/**
	 * Read, compute and write back one key in buildProps; nothing reaches the disk until
	 * savePropertiesFile.
	 */
	private void setFormatedValueForProp(String key, int operation)
	{
		String value = buildProps.getProperty(key);

		value = this.getFormatedValue(value, operation);

		buildProps.setProperty(key, value);
	}

	private String getBuildNumber()
	{
		return buildProps.getProperty(BUILD_PROP_PREFIX) +
				buildProps.getProperty(BUILD_PROP_MAJOR) + '.' +
				buildProps.getProperty(BUILD_PROP_MINOR) + '.' +
				buildProps.getProperty(BUILD_PROP_BUILD) + '.' +
				buildProps.getProperty(BUILD_PROP_LOCAL);
	}

	private void setFormatedValueLocal(int operation)
	{
		this.setFormatedValueForProp(BUILD_PROP_LOCAL, operation);
	}
	
	private void setFormatedValueBuildExplicit(String value)
	{
		buildProps.setProperty(BUILD_PROP_BUILD, value);

		// Local is reset after the build part is replaced, so an auto value of "42" shows as
		// …42.00.
		this.setFormatedValueLocal(OPER_RESET);
		
	    //ask user to confirm new build number
	    //Will throw exception if abort
	    this.askUser();
	}
	

	/**
	 * Incrementing build always resets local, e.g. 05.03 becomes 06.00.
	 */
	private void setFormatedValueBuild(int operation)
	{
		this.setFormatedValueForProp(BUILD_PROP_BUILD, operation);

		this.setFormatedValueLocal(OPER_RESET);
		
	    //ask user to confirm new build number
	    //Will throw exception if abort
	    this.askUser();
	}

	/**
	 * Minor bumps reset build and local; the reset of build resets local and prompts on its own
	 * before this method prompts.
	 */
	private void setFormatedValueMinor(int operation)
	{
		this.setFormatedValueForProp(BUILD_PROP_MINOR, operation);

		this.setFormatedValueBuild(OPER_RESET);

		this.setFormatedValueLocal(OPER_RESET);

		this.askUser();
	}

	private void setFormatedValueMajor()
	{
		this.setFormatedValueForProp(BUILD_PROP_MAJOR, OPER_INCREMENT);

		this.setFormatedValueMinor(OPER_RESET);

		this.setFormatedValueBuild(OPER_RESET);

		this.setFormatedValueLocal(OPER_RESET);

		this.askUser();
	}

}
