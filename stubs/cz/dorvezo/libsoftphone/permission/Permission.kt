// Stand-in for the maker's softphone library (not available): the permission states the app reads.
package cz.dorvezo.libsoftphone.permission

class Permission {
    enum class Status { Granted, Denied }
}
