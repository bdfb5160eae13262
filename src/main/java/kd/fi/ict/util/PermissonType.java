/*
 * Permission item types; VIEW is the only constant.
 */
package kd.fi.ict.util;

/**
 * 权限项类型
 */
public enum PermissonType {
    VIEW
}
