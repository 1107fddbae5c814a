// Stand-in for the app host's SDK: a component's data as the page declares it.
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
