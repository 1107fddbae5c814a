// Stand-in for the app host's SDK: the container component that holds a component.
package io.dcloud.feature.uniapp.ui.component;

public class AbsVContainer {
}
