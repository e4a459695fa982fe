package demo;

import com.al.common.context.PropertyHolder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Opens the application's context from the file given as argument, prints what it got, and
 * prints the constants again at every line read from standard input until its end.
 */
public class ClientMain {

    public static void main(String[] args) throws Exception {
        FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext(args[0]);
        System.out.println("LOAD_FROM_UNICFG_SUCCESS=" + PropertyHolder.getProperties("LOAD_FROM_UNICFG_SUCCESS"));
        System.out.println("maxItems=" + context.getBean("maxItems"));
        System.out.println("title=" + context.getBean("title"));
        printConstants();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        while (in.readLine() != null) {
            printConstants();
        }
        context.close();
    }

    private static void printConstants() throws IllegalAccessException {
        for (Field field : DemoMDA.class.getDeclaredFields()) {
            System.out.println("DemoMDA." + field.getName() + "=" + field.get(null));
        }
    }
}
