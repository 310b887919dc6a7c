/*
 * Lists the three roles a meeting participant can hold.
 */
package cz.dorvezo.softphone.chime.role

enum class UserRole { OWNER, MODERATOR, ATTENDEE }
