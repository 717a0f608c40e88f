/*
 * Matches StartElement events against a small path expression that is parsed once in the
 * constructor. A leading "//" or no slash gives a relative match, while a single "/" anchors it at
 * the root. "*" alone accepts every element, a single relative name compares only the local name,
 * and anything else is matched step by step against the ancestor list.
 */
package nl.syrira.pvm.xml.route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.events.StartElement;

public class ElementSelector {

	private static class Acceptor {
		public boolean accept(StartElement node, List<StartElement> ancestors) {
			return false;
		}
	}

	private static class EqualQName extends Acceptor {
		private QName tag;

		public EqualQName(String localname) {
			this(new QName(localname));
		}

		public EqualQName(QName n) {
			this.tag = n;
		}

		@Override
		public boolean accept(StartElement node, List<StartElement> ancestors) {
			// By local name, as the steps of a path are matched.
			return this.tag.getLocalPart().equals(node.getName().getLocalPart());
		}
	}

	private static class AcceptAll extends Acceptor {
		@Override
		public boolean accept(StartElement node, List<StartElement> ancestors) {
			return true;
		}
	}

	private static class XPathMatch extends Acceptor {

		String[] names;
		boolean fromRoot = false;

		public XPathMatch(String[] nodes, boolean relative) {
			super();
			this.names = nodes;
			this.fromRoot = !relative;
		}

		@Override
		public boolean accept(StartElement node, List<StartElement> ancestors) {
			// The last step must equal the node's local name literally; "*" is honored only for
			// ancestor steps.
			if (!node.getName().getLocalPart().equals(this.names[this.names.length - 1])) {
				return false;
			}
			int matchCount = 1;
			// The last entry of ancestors is treated as the parent, so the copy is reversed to
			// walk from the parent upwards.
			List<StartElement> reversed = new ArrayList<>();
			reversed.addAll(ancestors);
			Collections.reverse(reversed);
			if (matchCount == this.names.length) {
				return this.fromRoot ? ancestors.size() == 0 : true;
			}
			// Walk the ancestors from the nearest one upwards, matching the path from its end.
			for (StartElement ancestor : reversed) {
				if (matchCount < this.names.length
						&& (this.names[names.length - matchCount - 1].equals("*") || ancestor.getName().getLocalPart()
								.equals(this.names[names.length - matchCount - 1]))) {
					matchCount++;
				} else {
					return false;
				}
				if (matchCount == this.names.length) {
					// Rooted paths must use up all ancestors: "/a/b" accepts b under ancestors [a]
					// but not under [root, a].
					return this.fromRoot ? reversed.size() == matchCount - 1 : true;
				}
			}
			return false;
		}

	}

	private Acceptor acceptor = new Acceptor();

	public ElementSelector(String expr) {
		super();
		boolean relative = true;
		if (expr.startsWith("//")) {
			relative = true;
			expr = expr.substring(2);
		} else if (expr.startsWith("/")) {
			relative = false;
			expr = expr.substring(1);
		}
		if ("*".equals(expr)) {
			this.acceptor = new AcceptAll();
		} else {
			String[] nodes = expr.split("/");
			// A lone name such as "//b" or "b" matches at any depth; "/b" goes to XPathMatch and
			// matches only when there are no ancestors.
			if (nodes.length == 1 && relative) {
				this.acceptor = new EqualQName(nodes[0]);
			} else {
				this.acceptor = new XPathMatch(nodes, relative);
			}
		}
	}

	public boolean accept(StartElement node, List<StartElement> ancestors) {
		return this.acceptor.accept(node, ancestors);
	}

}
