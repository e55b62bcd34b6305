/*
 * Holds one entity's metadata (position, page list, title, type, surfaces and page size) as
 * mutable fields with defaults. The two surface methods give a surface as a fraction of the page
 * area. toMap turns the fields into a name-keyed map by reflection.
 */
package com.elvavia.pdfreader.core.model.xml

import java.lang.reflect.Field

@Suppress("unused")
class Entity {
    var id: String? = null
    var section: String? = null
    var subSection: String? = null
    var page: MutableList<Int> = mutableListOf()
    var pageIndex: List<Int> = listOf()
    var firstImage: String? = null
    var title: String? = null
    var type: String? = null
    var entityIndex: Int = 0
    var pageWidth: Float = 0f
    var pageHeight: Float = 0f
    var sumSurfaceEntity: Float = 0f
    var firstImageSurface: Float = 0f
    var hasItemImage: Boolean = false
    var hasZonesForItemImage: Boolean = false
    var creator: String? = null

    /**
     * Divides the summed surface by the page area, so 50 on a 10 x 20 page gives 0.25. With the
     * default page size of 0, the float division yields NaN or Infinity instead of throwing.
     */
    fun entitySurface(): Float = sumSurfaceEntity/(pageWidth * pageHeight)
    fun surfaceFirstImage(): Float = firstImageSurface/(pageWidth * pageHeight)

    fun toMap() : Map<String, Any> {
        val returnMap = mutableMapOf<String, Any>()
        // Reflection reads every declared field of Entity, so a new property appears in the map
        // under its own name with no change here.
        val fields = Entity::class.java.declaredFields
        fields.forEach { field: Field ->
            if (field.name != "creator") {
                // Null values are skipped and creator is excluded, so absent optional fields have
                // no key at all.
                field.get(this)?.let {
                    returnMap[field.name] = it
                }
            }
        }
        return returnMap
    }

}
