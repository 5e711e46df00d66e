/*
 * Named probe configuration pairing a parameter graph with the frame handler for its images.
 */
package app.probe;

public class ProbeConfig3  extends AbstractSettings {

	public String name;

	public ParamGraph mode;
	public FrameHandler engine;

	public ProbeConfig3(String name2, ParamGraph mode2) {
		this.name = name2;
		mode = mode2;
	}

	public String getName() {
		return name;
	}

	/*
	 * 此枚举定义探头内置的设置配置实例名。
	 */

	static public enum ConfigKind {
		DEFAULT("default"),
		BUILD_IN_PA("build_in_pa");

		private String label;

		private ConfigKind(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			// The label is appended to probe codes when config names are built.
			return label;
		}
	}

}
