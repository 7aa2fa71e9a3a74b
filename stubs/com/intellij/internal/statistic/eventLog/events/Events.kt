// Stand-in for the IDE platform's usage-statistics event fields (com.intellij.internal.statistic.eventLog.events).
package com.intellij.internal.statistic.eventLog.events

/**
 * These fields carry no method for adding their value to an event's data, unlike the platform's
 * event fields.
 */
abstract class EventField<T>(val name: String)

class EnumEventField<T : Enum<*>>(name: String, val enumClass: Class<T>) : EventField<T>(name)

class EventPair<T>(val field: EventField<T>, val data: T)

class ObjectEventField(name: String, vararg val fields: EventField<*>) : EventField<ObjectEventData>(name)

class ObjectEventData(val values: List<EventPair<*>>)

object EventFields {
  @JvmStatic
  fun <T : Enum<*>> Enum(name: String, enumClass: Class<T>): EnumEventField<T> = EnumEventField(name, enumClass)
}
