/*
 * Reads a key=value properties file as UTF-8 and writes a copy whose values are rewritten into Pig
 * Latin, keeping each key. execute checks src and dest and opens the source, and transLateFile
 * deletes any old dest, buffers every line, then writes one key=value line per property. Blank
 * lines, lines starting with #, lines with no '=' and keys matching an exclude regex are dropped.
 * Each value is handled word by word: getNextWord copies non-letters straight to the output and
 * returns the next run of letters, hyphens and apostrophes, which xlateWord rewrites.
 */
package com.jalralor.ocean.buildUtils.ant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class TranslatePropertiesToPigLatin extends Task
{
	private static final String COMMENTS = "This file is the piglating generate from the english file: ";

	private File src;

	private File dest;
	
	private String keyExcludesPattern;
	
	/**
	 * Starts empty so findMatch excludes nothing when no pattern was set.
	 */
	private String[] keyExcludePatternA=new String[0];

	public String getKeyExcludesPattern()
	{
		return keyExcludesPattern;
	}

	public void setKeyExcludesPattern(String keyExcludesPattern)
	{

		this.keyExcludesPattern = keyExcludesPattern;
		
		if (keyExcludesPattern==null)
		return;
		// Tabs, newlines, spaces, commas and semicolons all separate patterns, so "a.*, b.*;c"
		// yields three regexes; a leading separator adds an empty pattern that matches only an
		// empty key.
		String spaceSeparated = keyExcludesPattern.replaceAll("[\t\n\r\f ,;]+", " ");
		this.keyExcludePatternA=
			spaceSeparated.split(" ");
		for(int ii=0;ii<keyExcludePatternA.length;ii++) 
		{
			System.out.println("TranslateProprtiesToPigLatin. Key1: "+keyExcludePatternA[ii]);
		}
	}

	public File getSrc()
	{
		return src;
	}

	public void setSrc(File src)
	{
		this.src = src;
	}

	public File getDest()
	{
		return dest;
	}

	public void setDest(File dest)
	{
		this.dest = dest;
	}

	public void execute() throws BuildException
	{

		if (this.getSrc() == null)
		{
			throw new BuildException("Property src cannot be null");
		}

		if (this.getDest() == null)
		{
			throw new BuildException("Property dest cannot be null");
		}

		BufferedReader englishProps;
		try
		{
			// The source is decoded as UTF-8 whatever the platform default is.
			englishProps = new BufferedReader(
				new InputStreamReader(this.readFile(), "UTF-8"));
		}
		catch (IOException e)
		{
			throw new BuildException(
				"Could not read src file", e);
		}

		transLateFile(englishProps);

	}
	
	private FileInputStream readFile() throws IOException
	{
		return new FileInputStream(this.getSrc());
	}

	private void transLateFile(BufferedReader englishProps)
	{
		PrintWriter printWriter = null;

		// The output is opened in append mode below, so without this delete a second run would
		// append to the old output.
		if (this.getDest().exists())
		{
			this.getDest().delete();
		}

		try
		{

			LinkedList<String> propLL = new LinkedList<String>();

			String line = englishProps.readLine();
			while (line != null)
			{
				propLL.add(line);

				line = englishProps.readLine();
			}

			//			Write the new file.
			printWriter =
				new PrintWriter(
					new FileWriter(this.getDest(), true));

			Iterator<String> iter = propLL.iterator();
			while (iter.hasNext())
			{
				String str = iter.next();

				str = str.trim();

				// Lines are trimmed first, so indented comments are skipped too.
				if (str.length() > 0 && !str.startsWith("#"))
				{
					//This is not a commment line
					int ind = str.indexOf("=");

					if (ind >= 0)
					{
						//that is a valid key;
						String key = str.substring(0, ind);
						key = key.trim();
						// String.matches needs the whole key to match, so "msg" excludes only the
						// key msg, while "msg.*" excludes every key starting with msg.
						if(findMatch(key)) continue;

						String value = "";

						// The value runs from the first '=' to the end, so "a=b=c" gives key a and
						// value "b=c"; "a=" gives an empty value.
						if (str.length() > (ind + 1))
						{
							value = str.substring(ind + 1);
							value = value.trim();
						}

						key = key + "="+ translatValueToPigLatin(value);
						printWriter.println(key);

						
					}

				}
			}

			printWriter.flush();
		}
		catch (IOException e)
		{
			throw new BuildException("Could not translate keys", e);
		}
		finally
		{
			if (printWriter != null)
			{
				printWriter.close();
			}
		}
	}
	private boolean findMatch(String key){
		
		if(key==null) return false;
		for(int ii=0;ii<keyExcludePatternA.length;ii++) {
			if(key.matches(keyExcludePatternA[ii])) return true;
		}
		return false;
	}
	
	/**
	 * Loops until getNextWord returns an empty string, which means end of input; punctuation and
	 * spaces around words are already copied by getNextWord. "Hello, world!" becomes "Ellohay,
	 * orldway!".
	 */
	private static String translatValueToPigLatin(String text)
	{

		if (text.length() == 0)
		{
			return "";
		}

		StringReader sr = new StringReader(text);
		StringWriter sw = new StringWriter();
		String word = "";

		while (true)
		{
			word = getNextWord(sr, sw);
			if (word.equals(""))
				break;
			sw.write(xlateWord(word));
		}

		try
		{
			sr.close();
			sw.close();
		}
		catch (Exception e)
		{
		}

		return sw.toString();

	}
	
	private static String getNextWord(StringReader sr, StringWriter sw)
	{
		char c = ' ';
		int ch = 0;
		boolean done = false;

		//discard characters not part of a word.

		try
		{
			// Every character before the next letter is written to the output unchanged, so
			// separators keep their place.
			while (!done && ((ch = sr.read()) != -1))
			{
				c = (char) ch;

				if (Character.isLetter(c))
				{
					done = true;
				}
				else
				{
					sw.write(c);
				}
			}
		}
		catch (IOException e)
		{
		}

		// End of input with no letter found means no more words.
		if (ch == -1)
		{
			return "";
		}

		//Write one word.
		StringBuffer word = new StringBuffer();

		do
		{

			word.append(c);

			//mark current position.
			try
			{
				// mark(1) before each read lets reset put back the first character that ends the
				// word, so the next call still copies it.
				sr.mark(1);
				ch = sr.read();
				c = (char) ch;

			}
			catch (IOException e)
			{
			}

		}
		while ((ch != -1) && (c == '-' || c == '\'' || Character.isLetter(c)));

		// When the word ends the input there is nothing to put back.
		if (ch != -1)
		{
			//Reset one charcter back.
			try
			{
				sr.reset();

			}
			catch (IOException e)
			{
			}

		}

		return word.toString();
	}

	/**
	 * Words starting with a vowel get "way"; otherwise the leading consonants move behind the rest
	 * of the word followed by "ay". All-caps words keep capitals and use "WAY" or "AY", and an
	 * initial capital moves to the new first letter.
	 */
	private static String xlateWord(String inWord)
	{
		StringBuffer word = new StringBuffer(inWord);

		/* If first letter is uppercase, XLAs are upppercase (but not when word is all caps */
		char let = word.charAt(0);
		boolean isUpCase = Character.isUpperCase(let);
		// A one-letter capital such as "I" counts as all caps, so it becomes "IWAY".
		boolean allCaps = (inWord.equals(inWord.toUpperCase()));
		boolean containsHyphen = (inWord.indexOf('-') != -1);

		let = Character.toLowerCase(let);
		if (let == 'a'
			|| let == 'e'
			|| let == 'i'
			|| let == 'o'
			|| let == 'u'
			|| !Character.isLetter(let))
		{
			if (allCaps)
			{
				word.append("WAY");
			}
			else
			{
				word.append("way");
			}

			return word.toString();
		}

		boolean qFlag = false;
		// The first letter moves to the end, so it is lowercased unless the whole word is in
		// capitals.
		if (!allCaps)
		{
			word.setCharAt(0, let);
		}

		StringBuffer leadingConsonants = new StringBuffer();
		int i;
		letters:
		for (i = 0; i < word.length(); i++)
		{

			//	Process one letter at a time.
			let = word.charAt(i);
			switch (Character.toLowerCase(let))
			{
				case 'a' :
				case 'e' :
				case 'i' :
				case 'o' :
					//Exit for loop with i at the split position.
					break letters;
				// A 'u' right after 'q' stays with the consonants, so "queen" becomes "eenquay".
				case 'q' :
					qFlag = true;
					leadingConsonants.append(let);
					break;
				case 'u' :
					if (qFlag)
					{
						qFlag = false;
						leadingConsonants.append(let);
						break;
					}
					//a 'u' not following 'q' is a vowel.
					break letters;
				// 'y' always ends the consonant run, even at the start: "yes" becomes "yesay".
				case 'y' :
					break letters;
				// For "x-ray" the hyphen is copied to the end and the split moves past it, giving
				// "ray-" then "xay", so "ray-xay".
				case '-' :
					//Append the hyphen at the end and split after it.
					word.append('-');
					i++;
					break letters;
				default :
					qFlag = false;
					leadingConsonants.append(let);
					break;
			}

		}

		//Build resulting word in result

		if (allCaps)
		{

			leadingConsonants.append("AY");

		}
		else
		{
			leadingConsonants.append("ay");
		}

		// With no vowel the whole word is consonants: "shh" becomes "shhay", and a leading capital
		// is lost.
		if (i >= word.length())
		{
			//nothing left after the leading consonants, no need to split.
			return (leadingConsonants.toString());
		}

		//Create result if we need to split word

		if (isUpCase)
		{

			//reset first letter to upper case at front of result.
			let = word.charAt(i);
			// Restores the capital on the letter that now comes first, so "Hello" gives "Ellohay".
			word.setCharAt(i, Character.toUpperCase(let));

		}

		StringBuffer outWord = new StringBuffer();

		//Inset rest of word.

		outWord.append(word.toString().substring(i));

		outWord.append(leadingConsonants.toString());

		return outWord.toString();

	}

}
