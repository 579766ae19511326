/*
 * Checks that CategoryManager builds category trees. Each department's top category loads, and its
 * children's IDs start with the top ID. A leaf knows its name and parent, an unknown ID yields
 * null, and a language argument still finds a category.
 */
package com.brivovio.qandroidapp.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.objects.QCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.brivovio.qandroidapp.AppTestRunner;

@RunWith(AppTestRunner.class)
public class CategoryManagerTest {

    @Test
    public void loadsEachDepartmentTreeFromTheTaxonomyAsset() {
        Context context = RuntimeEnvironment.getApplication();
        CategoryManager manager = new CategoryManager(context);
        for (BaseEnums.Department department : new BaseEnums.Department[]{
                BaseEnums.Department.Classified, BaseEnums.Department.Vehicle, BaseEnums.Department.Realestate}) {
            QCategory root = manager.loadCategory(department.topLevelCategory, null);
            assertEquals(department.topLevelCategory, root.getCategoryID());
            for (QCategory child : root.getChildren()) {
                // substring(0, 2) assumes each child ID has at least two characters; a shorter one
                // would throw instead of failing the assertion.
                assertEquals(department.topLevelCategory, child.getCategoryID().substring(0, 2));
            }
        }
        QCategory sedan = manager.loadCategory(CategoryManager.personalCar_Sedan, null);
        assertEquals("Sedan", sedan.getName());
        assertEquals("VAAA", sedan.getParentCategoryID());
        // An unknown ID returns null rather than throwing.
        assertNull(manager.loadCategory("ZZ", null));
        assertNotNull(manager.loadCategory(CategoryManager.land, "fa"));
    }
}
