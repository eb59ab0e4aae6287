/*
 * Stand-in of RuneLite's client window: the game view, on which the scene and then the overlays are painted by
 * layer (mouse events go to MouseManager's listeners first), and beside it the panel of each navigation button.
 */
package net.runelite.standin;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import net.runelite.client.input.MouseManager;
import net.runelite.client.ui.ClientToolbar;
import net.runelite.client.ui.NavigationButton;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayManager;

public class StandInWindow extends JFrame
{
	private final ClientToolbar clientToolbar;
	private final JPanel buttons = new JPanel();
	private final JPanel panels = new JPanel(new CardLayout());

	public StandInWindow(StandInClient client, OverlayManager overlayManager, MouseManager mouseManager,
		ClientToolbar clientToolbar, Runnable onClose)
	{
		super("RuneLite stand-in");
		this.clientToolbar = clientToolbar;
		JLabel status = new JLabel(" ");
		JPanel view = new JPanel()
		{
			@Override
			protected void paintComponent(Graphics graphics)
			{
				super.paintComponent(graphics);
				Graphics2D g = (Graphics2D) graphics;
				client.setCanvasSize(getWidth(), getHeight());
				client.paintScene(g);
				for (Overlay overlay : overlayManager.getOverlays())
				{
					// Each overlay draws on a copy of the whole view's graphics from its origin.
					// Unlike RuneLite's overlay renderer, no position or bounds are applied.
					Graphics2D overlayGraphics = (Graphics2D) g.create();
					overlay.render(overlayGraphics);
					overlayGraphics.dispose();
				}
				status.setText(client.status());
			}
		};
		view.setBackground(Color.BLACK);
		view.setPreferredSize(new Dimension(client.getCanvasWidth(), client.getCanvasHeight()));
		// Only pressed, clicked, released and moved events reach MouseManager here. RuneLite also
		// forwards drags, wheel, enter and exit events.
		MouseAdapter mouse = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				mouseManager.dispatch(e, (listener, event) -> listener.mousePressed(event));
			}

			@Override
			public void mouseClicked(MouseEvent e)
			{
				mouseManager.dispatch(e, (listener, event) -> listener.mouseClicked(event));
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				mouseManager.dispatch(e, (listener, event) -> listener.mouseReleased(event));
			}

			@Override
			public void mouseMoved(MouseEvent e)
			{
				mouseManager.dispatch(e, (listener, event) -> listener.mouseMoved(event));
			}
		};
		view.addMouseListener(mouse);
		view.addMouseMotionListener(mouse);
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
		JPanel side = new JPanel(new BorderLayout());
		side.add(panels, BorderLayout.CENTER);
		side.add(buttons, BorderLayout.EAST);
		getContentPane().add(view, BorderLayout.CENTER);
		getContentPane().add(side, BorderLayout.EAST);
		getContentPane().add(status, BorderLayout.SOUTH);
		clientToolbar.setOnChange(() -> javax.swing.SwingUtilities.invokeLater(this::rebuildToolbar));
		rebuildToolbar();
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				onClose.run();
			}
		});
		new Timer(50, e -> view.repaint()).start();
		pack();
	}

	private void rebuildToolbar()
	{
		buttons.removeAll();
		panels.removeAll();
		for (NavigationButton navigation : clientToolbar.getButtons())
		{
			JButton button = new JButton(new ImageIcon(navigation.getIcon()));
			button.setToolTipText(navigation.getTooltip());
			button.addActionListener(e -> ((CardLayout) panels.getLayout()).show(panels, navigation.getTooltip()));
			buttons.add(button);
			panels.add(navigation.getPanel(), navigation.getTooltip());
		}
		revalidate();
		repaint();
		pack();
	}
}
