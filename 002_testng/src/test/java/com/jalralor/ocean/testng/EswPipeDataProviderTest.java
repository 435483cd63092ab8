/*
 * Checks EswPipeDataProvider in two ways. addsEachRow is fed rows from sums.txt and records each
 * one, then calledOncePerLineInOrder, which runs after it through dependsOnMethods, compares the
 * recorded rows. rejectsMethodsWithoutASource calls pipeReader directly with methods that have no
 * source or a missing file.
 */
package com.jalralor.ocean.testng;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.expectThrows;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.testng.annotations.Test;

public class EswPipeDataProviderTest {

    /**
     * Both tests must run on the same instance for the second to see rows added by the first.
     */
    private final List<String> rowsSeen = new ArrayList<>();

    @Test(dataProvider = "EswPipeDP", dataProviderClass = EswPipeDataProvider.class)
    @EswPipeDataProviderSource(name = "sums.txt")
    public void addsEachRow(String first, String second, String sum) {
        rowsSeen.add(first + "|" + second + "|" + sum);
        assertEquals(Integer.parseInt(first) + Integer.parseInt(second), Integer.parseInt(sum));
    }

    @Test(dependsOnMethods = "addsEachRow")
    public void calledOncePerLineInOrder() {
        // Exactly three rows, in file order, are expected from sums.txt.
        assertEquals(rowsSeen, Arrays.asList("1|2|3", "2|3|5", "10|-4|6"));
    }

    /**
     * Never run; it only carries an annotation naming a file that does not exist, and being
     * private it is found with getDeclaredMethod.
     */
    @EswPipeDataProviderSource(name = "no-such-file.txt")
    private void missingSource() {
    }

    @Test
    public void rejectsMethodsWithoutASource() throws NoSuchMethodException {
        // This method has a Test annotation but no source annotation.
        Method unannotated = getClass().getMethod("calledOncePerLineInOrder");
        expectThrows(RuntimeException.class, () -> EswPipeDataProvider.pipeReader(unannotated));

        Method missing = getClass().getDeclaredMethod("missingSource");
        RuntimeException e = expectThrows(RuntimeException.class, () -> EswPipeDataProvider.pipeReader(missing));
        assertEquals(e.getMessage().substring(0, 36), "Could not find file no-such-file.txt");
    }
}
