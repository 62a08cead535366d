/*
 * Checks the six comparators of AppEntry. sorted sorts a copy with Collections.sort, which is
 * stable, and joins the labels with spaces, so entries that compare equal keep their given order.
 */
package app.cyrevia.model;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class AppEntryTest {

    static AppEntry entry(String label, long size, long date) {
        return new AppEntry("p." + label, label, "/apk", size + " B", "v1", false, date, size);
    }

    static String sorted(Comparator<AppEntry> order, AppEntry... entries) {
        List<AppEntry> list = new ArrayList<>(Arrays.asList(entries));
        Collections.sort(list, order);
        StringBuilder labels = new StringBuilder();
        for (AppEntry entry : list) labels.append(entry.getLabel()).append(' ');
        return labels.toString().trim();
    }

    @Test
    public void sixOrdersWithEqualValuesKeptInPlace() {
        // apple and APPLE share size 100 and date 200 and differ only in case, so every order ties
        // them and apple stays first. Banana has size 300 and date 100.
        AppEntry apple = entry("apple", 100, 200);
        AppEntry banana = entry("Banana", 300, 100);
        AppEntry apple2 = entry("APPLE", 100, 200);

        // Expecting apple before Banana shows that names compare ignoring case, since a plain
        // compare would put 'B' (66) before 'a' (97).
        assertEquals("apple APPLE Banana", sorted(AppEntry.BY_NAME, apple, banana, apple2));
        assertEquals("Banana apple APPLE", sorted(AppEntry.BY_NAME_DESC, apple, banana, apple2));
        assertEquals("apple APPLE Banana", sorted(AppEntry.BY_SIZE, apple, banana, apple2));
        assertEquals("Banana apple APPLE", sorted(AppEntry.BY_SIZE_DESC, apple, banana, apple2));
        assertEquals("apple APPLE Banana", sorted(AppEntry.BY_DATE_DESC, apple, banana, apple2));
        assertEquals("Banana apple APPLE", sorted(AppEntry.BY_DATE, apple, banana, apple2));
        for (Comparator<AppEntry> order : Arrays.asList(AppEntry.BY_NAME, AppEntry.BY_NAME_DESC, AppEntry.BY_SIZE,
                AppEntry.BY_SIZE_DESC, AppEntry.BY_DATE, AppEntry.BY_DATE_DESC)) {
            assertEquals(0, order.compare(apple, apple2));
        }
    }
}
