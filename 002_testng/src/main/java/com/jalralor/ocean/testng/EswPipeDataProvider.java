/*
 * Feeds TestNG test methods with rows from a classpath text file, one Object[] per line, with
 * fields split on the pipe character. pipeReader reads the EswPipeDataProviderSource annotation on
 * the test method and opens the resource it names, and TestNG then drives the returned iterator.
 * hasNext reads one line ahead and caches it in two flags, and next hands out that line, so calls
 * are expected to alternate hasNext then next. The reader is closed when hasNext reaches end of
 * input.
 */
package com.jalralor.ocean.testng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Iterator;

import org.testng.annotations.DataProvider;

public class EswPipeDataProvider implements Iterator<Object[]> {

    BufferedReader mRdr;
    private boolean hasReadNextLine = false;
    private boolean hasNextResult = false;
    private String readAheadLine;

    private EswPipeDataProvider(String fileName) {
        // opens a Reader on the classpath resource
        InputStream is = getClass().getClassLoader().getResourceAsStream(fileName);
        // if it can't find the file, throws a runtime exception
        if (is == null) {
            throw
                    new RuntimeException("Could not find file " + fileName + " on classpath.  File should be placed on the classpath");
        }

        mRdr = new BufferedReader(new InputStreamReader(is));
    }

    @Override
    public void remove() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public boolean hasNext() {

        // Reads at most one line between next calls, so repeated hasNext calls return the cached
        // result without using up input.
        if (hasReadNextLine == false) {
            hasReadNextLine = true;

            try {
                readAheadLine = mRdr.readLine();
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage());
            }

            // End of input: the stream is closed here, so no further reads are possible.
            if (readAheadLine == null) {
                try {
                    mRdr.close();
                } catch (IOException e) {
                    System.out.println("Exception caught closing backing stream");
                    e.printStackTrace();
                }
                hasNextResult = false;
            } else {
                hasNextResult = true;
            }
        }

        return (hasNextResult);
    }

    @Override
    public Object[] next() {
        // Clearing the flag makes the following hasNext read a fresh line.
        hasReadNextLine = false;
        try {
            if (hasNextResult == false) {

                readAheadLine = mRdr.readLine();

            }
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }

        // The pipe is escaped because split takes a regex, and trailing empty fields are dropped,
        // so "a|b|" gives ["a","b"] while "a||c" gives ["a","","c"].
        return readAheadLine.split("\\|");
    }

    /**
     * @param m - The method under test
     * @return Iterator<Object[]> @DataProvider mechanism for reading data from a file with delimited lines
     */
    @DataProvider(name = "EswPipeDP")
    public static Iterator<Object[]> pipeReader(Method m) {
        // The annotation must sit on the test method itself, and its name is used as the classpath
        // resource path.
        EswPipeDataProviderSource dpSource = m.getAnnotation
                (EswPipeDataProviderSource.class);
        if (dpSource == null) {
            throw new RuntimeException("Must use anotation ExternalizedDataProviderSource for this DataSoure Provider");
        }
        if (dpSource.name() == null) {
            throw new NullPointerException("Name was null.");
        }

        return new EswPipeDataProvider(dpSource.name());

    }

}
