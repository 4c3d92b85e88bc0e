// Stand-in for ucrop's folder of picked media; the app only passes lists of them along.
package com.yalantis.ucrop.entity;

public class LocalMediaFolder {
}
