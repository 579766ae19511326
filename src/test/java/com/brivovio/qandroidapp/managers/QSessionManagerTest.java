/*
 * Checks that favorites added through QSessionManager are stored under the department
 * QSavedUserData holds as current at that moment. After a switch, the new department's set is
 * empty, and each department keeps only its own ids.
 */
package com.brivovio.qandroidapp.managers;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.brivovio.qandroidapp.AppTestRunner;
import com.brivovio.qandroidapp.objects.BaseEnums.Department;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

@RunWith(AppTestRunner.class)
public class QSessionManagerTest {

    @Test
    public void favoritesAreKeptForEachDepartment() {
        Context context = RuntimeEnvironment.getApplication();
        QSessionManager session = QSessionManager.sharedInstance(context);
        QSavedUserData saved = QSavedUserData.savedData(context);
        saved.setCurrentDepartment(Department.Classified.id);
        session.addFavorite("1001");
        saved.setCurrentDepartment(Department.Vehicle.id);
        // Reading right after the switch already shows the vehicle department's set, still empty.
        assertEquals(Set.of(), session.getFavorites());
        session.addFavorite("2001");
        assertEquals(Set.of("1001"), saved.getFavorites(Department.Classified));
        assertEquals(Set.of("2001"), saved.getFavorites(Department.Vehicle));
    }
}
