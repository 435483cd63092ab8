package com.jalralor.ocean.testng;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RUNTIME retention lets pipeReader find this through reflection on the test method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface EswPipeDataProviderSource {

    // the classpath name of the file with the pipe-delimited data
    String name();

}
